package dk.zalnonia.telnet;

import androidx.fragment.app.Fragment;

public class netstatusfragment extends Fragment {
}
