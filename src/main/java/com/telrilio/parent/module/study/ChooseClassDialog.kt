/*
 * Shows a list of InstClass items in a dialog, marks the class passed in as selected, and reports
 * the tapped class to OnChooseClassListener before closing itself. Callers create it with
 * newInstance, which stores both values in the arguments that onViewCreated reads back under the
 * same keys. The listener is either assigned by the caller or picked up in onAttach when the host
 * Context implements the interface, and onDestroyView clears it.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DividerItemDecoration

import com.telrilio.parent.R
import com.telrilio.parent.module.common.ChooseClassAdapter
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.widget.MaxHeightRecyclerView
import com.melmemex.OnItemClickListener
import com.melmemex.app.BaseDialogFragment

class ChooseClassDialog : BaseDialogFragment() {

    /**
     * Null means a tap only dismisses the dialog without reporting a class.
     */
    var onChooseClassListener: OnChooseClassListener? = null

    override fun getLayoutId(): Int {
        return R.layout.dialog_choose_class
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnChooseClassListener) {
            this.onChooseClassListener = context
        }
    }

    private lateinit var chooseClassAdapter: ChooseClassAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val classList: ArrayList<InstClass>? = arguments?.getParcelableArrayList("classTaskList")
        val selectClass: InstClass? = arguments?.getParcelable("selectClass")
        chooseClassAdapter = ChooseClassAdapter().apply {
            this.selectClass = selectClass
        }
        chooseClassAdapter.setData(classList)
        chooseClassAdapter.setOnItemClickListener(OnItemClickListener { group, view, position ->
            val item = chooseClassAdapter.getItem(position) as InstClass
            onChooseClassListener?.onChooseClass(item)
            // dismissAllowingStateLoss lets the dialog close even when the host has already saved
            // its state.
            dismissAllowingStateLoss()
        })
        requireView().findViewById<MaxHeightRecyclerView>(R.id.recyclerView).adapter = chooseClassAdapter
        requireView().findViewById<MaxHeightRecyclerView>(R.id.recyclerView).addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        //滚动到某个位置
        classList.let {
            // A null list, or a selected class not found in it, gives -1, so no scroll happens;
            // indexOf matches by equals.
            val indexOf = it?.indexOf(selectClass)?:-1
            // Scrolls so the selected row has two rows above it, e.g. index 5 scrolls to position
            // 3; indices 0 to 2 are left unscrolled.
            if (indexOf>=3){
                requireView().findViewById<MaxHeightRecyclerView>(R.id.recyclerView).scrollToPosition(indexOf-2)
            }
        }

    }

    override fun onDestroyView() {
        onChooseClassListener = null
        super.onDestroyView()
    }


    companion object {
        fun newInstance(selectClass: InstClass?, classList: ArrayList<InstClass>?): ChooseClassDialog {
            val chooseClassDialog = ChooseClassDialog()
            chooseClassDialog.arguments = Bundle().apply {
                this.putParcelable("selectClass", selectClass)
                this.putParcelableArrayList("classTaskList", classList)
            }
            return chooseClassDialog
        }

        val TAG = "ChooseClassDialog"
    }


    interface OnChooseClassListener {
        fun onChooseClass(instClass: InstClass)
    }


}
