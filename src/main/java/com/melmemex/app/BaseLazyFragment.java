/*
 * Runs lazyLoad once both the view is marked created and the fragment is visible, from whichever
 * of setUserVisibleHint or markViewCreated comes last. onDestroyView resets both flags, so a
 * rebuilt view loads again; subclasses must call markViewCreated.
 */
package com.melmemex.app;

public class BaseLazyFragment extends BaseFragment {
    /**是否已经创建View标识*/
    private boolean isViewCreated = false;

    /**是否加载过标识*/
    private boolean mIsLoadDataCompleted = false;

    private boolean canLazyLoad() {
        return isViewCreated && getUserVisibleHint() && !mIsLoadDataCompleted;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (canLazyLoad()) {
            lazyLoad();
        }
    }

    /**
    * 懒加载数据获取
    */
    public void lazyLoad() {
        // Overrides must call super, or the load repeats on every visibility change.
        mIsLoadDataCompleted = true;
    }

    /**设置view已经创建标识*/
    public void markViewCreated(){
        isViewCreated = true;
        // A fragment already visible before its view existed loads now.
        if (canLazyLoad()) {
            lazyLoad();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewCreated = false;
        mIsLoadDataCompleted = false;
    }
}
