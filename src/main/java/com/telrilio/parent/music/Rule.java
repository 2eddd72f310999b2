/*
 * Contract for choosing the next or previous song from a list.
 */
package com.telrilio.parent.music;

import java.util.List;

public interface Rule {

    Song next(Song current, List<Song> sources, boolean force);

    Song previous(Song current, List<Song> sources, boolean force);

    void clear();
}
