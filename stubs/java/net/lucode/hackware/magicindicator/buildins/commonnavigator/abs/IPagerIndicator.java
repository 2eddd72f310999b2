// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator): the mark under the current tab title.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

/**
 * The library passes its own PositionData list to onPositionDataProvide, not Rects.
 */
public interface IPagerIndicator {

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    /** The bounds of each title, in the navigator's coordinates, after layout. */
    void onPositionDataProvide(List<Rect> titleBounds);
}
