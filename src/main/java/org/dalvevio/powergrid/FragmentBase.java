/*
 * Empty subclass of the support-library Fragment, adding no members or behaviour.
 */
package org.dalvevio.powergrid;

import android.support.v4.app.Fragment;

public class FragmentBase extends Fragment {
}
