/*
 * Activity state type for tabbed activities; it adds nothing to BaseActivityState.
 */
package com.solvelin.appsupport.activity.tabbed;

import com.solvelin.appsupport.activity.state.BaseActivityState;

public class TabbedBaseActivityState extends BaseActivityState {

	/* Static */

	private final static long serialVersionUID = -8105657523124506140L;
}
