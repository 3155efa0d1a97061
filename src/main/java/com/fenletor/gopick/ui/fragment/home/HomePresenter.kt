/*
 * Forwards pickup-number actions from the landscape home fragment to WebServiceTaskChain and
 * routes each response back to a matching method on that fragment. Each method builds an anonymous
 * WebServiceListener. The chain calls that listener's run callback with the content, success flag,
 * status code and message. Request arguments are passed after the listener. Apart from the
 * fragment reference, the presenter keeps no state.
 */
package com.fenletor.gopick.ui.fragment.home

import com.fenletor.gopick.common.model.ChangePickupNumberModel
import com.fenletor.gopick.common.model.PickupNumberInfo
import com.fenletor.gopick.common.model.PickupNumberList
import com.fenletor.gopick.common.model.PickupNumberModel
import com.fenletor.gopick.common.model.ScanPickupNumberModel
import com.fenletor.gopick.webservice.WebServiceListener
import com.fenletor.gopick.webservice.WebServiceTaskChain

class HomePresenter(val homeView: LandscapeHomeFragment)
{
    fun fetchPickupNumbers()
    {
        // The fetched list is not handed over. The fragment is only told to refresh, whatever
        // status came back.
        WebServiceTaskChain.fetchPickupNumbers(object : WebServiceListener<PickupNumberList>()
        {
            override fun run(
                content: PickupNumberList?,
                status: Boolean,
                statusCode: Int,
                msg: String
            )
            {
                homeView.setPickupNumberList()
            }
        })
    }

    fun deleteAllPickupNumber()
    {
        WebServiceTaskChain.deleteAllPickupNumber(object : WebServiceListener<Unit>()
        {
            override fun run(content: Unit?, status: Boolean, statusCode: Int, msg: String)
            {
                // Only the success flag is passed, so the fragment can choose which toast to show.
                homeView.showDeleteToast(status)
            }
        })
    }

    fun callPickupNumber(model: PickupNumberModel)
    {
        WebServiceTaskChain.callPickupNumber(object : WebServiceListener<PickupNumberInfo>()
        {
            override fun run(
                content: PickupNumberInfo?,
                status: Boolean,
                statusCode: Int,
                msg: String
            )
            {
                var errorMessage: String? = null
                // Only a 422 response forwards the server message. For example, code 422 with msg
                // passes msg, while 200 or 500 passes null.
                if (statusCode == 422)
                    errorMessage = msg
                // scanPickupNumber uses the same handler, so calling and scanning end in one
                // fragment result method.
                homeView.pickupNumberResult(status, errorMessage)
            }
        }, model)
    }

    fun changePickupNumberState(number: String, model: ChangePickupNumberModel)
    {
        // The number and model go after the listener, matching the chain's parameter order.
        WebServiceTaskChain.changePickupNumberState(object : WebServiceListener<PickupNumberInfo>()
        {
            override fun run(
                content: PickupNumberInfo?,
                status: Boolean,
                statusCode: Int,
                msg: String
            )
            {
                // Only the success flag is reported, and the returned PickupNumberInfo is not
                // used.
                homeView.changePickupNumberResult(status)
            }
        }, number, model)
    }

    fun fetchPickupNumberHistory()
    {
        WebServiceTaskChain.fetchPickupNumberHistory(object : WebServiceListener<PickupNumberList>()
        {
            override fun run(
                content: PickupNumberList?,
                status: Boolean,
                statusCode: Int,
                msg: String
            )
            {
                // This runs on failure too, since content and status are not checked before
                // refreshing the history.
                homeView.setPickupNumberHistory()
            }
        })
    }

    fun scanPickupNumber(model: ScanPickupNumberModel)
    {
        WebServiceTaskChain.scanPickupNumber(object : WebServiceListener<PickupNumberInfo>()
        {
            override fun run(content: PickupNumberInfo?, status: Boolean, statusCode: Int, msg: String)
            {
                var errorMessage: String? = null
                // This follows the same 422 rule as callPickupNumber, so any other code leaves
                // errorMessage null.
                if (statusCode == 422)
                    errorMessage = msg
                homeView.pickupNumberResult(status, errorMessage)
            }
        }, model)
    }
}
