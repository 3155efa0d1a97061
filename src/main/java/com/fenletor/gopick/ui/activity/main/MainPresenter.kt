/*
 * A presenter for the main activity that keeps a reference to its view and defines no behavior.
 */
package com.fenletor.gopick.ui.activity.main

import com.fenletor.gopick.BasePresenter

class MainPresenter(val mainView: MainActivity): BasePresenter {
}
