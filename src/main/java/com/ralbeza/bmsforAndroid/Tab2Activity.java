/*
 * Empty fragment that adds no view of its own.
 */
package com.ralbeza.bmsforAndroid;

import android.app.Fragment;

public class Tab2Activity extends Fragment {
}
