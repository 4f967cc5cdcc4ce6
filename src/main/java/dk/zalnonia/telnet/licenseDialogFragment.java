/*
 * Lets the user edit the license name and key kept in myconfig, in a dialog built from
 * R.layout.license_dialog. onCreateView inflates the layout, fills both fields from myconfig
 * through load_data, and wires the Done and Cancel buttons. The static dialogTitle is read there,
 * so set it with setDialogTitle before the view is created. Done copies the fields back with
 * save_data, runs the license check unless myconfig.is_google_store is set, and then dismisses the
 * dialog; Cancel dismisses without saving.
 */
package dk.zalnonia.telnet;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class licenseDialogFragment extends DialogFragment {

    private static final boolean DEBUG = false;

    /**
     * Static, so the last title set is shared by every instance of this dialog.
     */
    static String dialogTitle ;
    public EditText EditText_company;
    public EditText EditText_key ;
    Button btn ;
    Button bcancel;

    public licenseDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    public void setDialogTitle(String title)
    {
        dialogTitle=title ;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Keeps the soft keyboard hidden when the dialog opens.
        getDialog().getWindow().setSoftInputMode(
                       WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Cancelling by back or an outside touch saves nothing, like the Cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

    }



    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.license_dialog, container);

        load_data(inflater,container,view) ;




        // findViewById returns null for an id the layout lacks, and setting the listener would
        // then fail.
        btn= (Button) view.findViewById(R.id.btnDone);
        bcancel=(Button) view.findViewById(R.id.btnCancel) ;


        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            
            
            public void onClick(View view)
            {
                // save data to memory
                save_data();
                // The values are saved to myconfig and the registry before the check, so they
                // persist even when the check fails.
                if (!myconfig.is_google_store) {
                    if (!myconfig.check_license()) {
                        // The warning is a separate dialog and stays up after this fragment
                        // dismisses itself just below.
                        new AlertDialog.Builder(licenseDialogFragment.this.getContext())
                                .setTitle("Information")
                                .setMessage("Wrong license name/key. Please check the spelling")
                                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .show();

                    }
                }


                // Dismissal happens whether the check passed or not.
                licenseDialogFragment.this.dismiss();
            }

        }) ;
        bcancel.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                licenseDialogFragment.this.dismiss();;
            }

        }) ;



        getDialog().setTitle(dialogTitle);

        return view;
    }

    private void load_data(LayoutInflater inflater, ViewGroup container,View view)
    {
// loading my last input data for inputfields
        EditText_company = (EditText)view.findViewById(R.id.company) ;
        // Both fields start with the last saved values.
        EditText_company.setText(myconfig.param_licensename) ;

        EditText_key =(EditText)view.findViewById(R.id.key) ;
        EditText_key.setText(myconfig.param_licensekey);

        EditText_company.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    private void save_data()
    {
        myconfig.param_licensename=EditText_company.getText().toString();
        myconfig.param_licensekey=EditText_key.getText().toString();

        // Persists the new values through the hosting activity right after they reach memory.
        myconfig.save_registry(getActivity());

    }

    /**
     * Interface used to get callback to caller activity when user is done editing dialog.
     */
    public interface InputNameDialogListener {
        void onFinishInputDialog(String company);
    }
}
