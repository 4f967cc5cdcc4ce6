package dk.zalnonia.telnet;

import androidx.fragment.app.Fragment;

public class aboutfragment extends Fragment {
}
