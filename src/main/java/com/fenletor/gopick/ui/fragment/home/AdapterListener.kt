/*
 * Lets the record adapter report which row was tapped and how.
 */
package com.fenletor.gopick.ui.fragment.home

interface AdapterListener
{
    fun onClickItem(position : Int, hasReturnBackButton : Boolean)
}
