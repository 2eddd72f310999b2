// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator): a tab title that follows selection and page scrolling.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {

    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    /** The page of this title comes in by enterPercent (0..1) while the pager scrolls. */
    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);

    /** The page of this title goes out by leavePercent (0..1) while the pager scrolls. */
    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);
}
