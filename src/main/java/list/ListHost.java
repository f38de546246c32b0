/*
 * Contract for a component that owns a ListView and can refresh and reset it.
 */
package list;

import android.widget.ListView;

public interface ListHost {
    boolean isReady();

    ListView getListView();

    void refreshList();

    void reset();
}
