/*
 * Empty marker class whose annotation carries data-binding build information.
 */
package org.valneren.remember_me;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingTriggerClass {


}
