// Stand-in for the horizontal list library's AdapterView (it.sephiroth.android.library.widget;
// not served by any registry): the base of the HListView stand-in, with its item click listener.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

/**
 * Extends HorizontalScrollView here, unlike the library's AdapterView, a ViewGroup.
 */
public abstract class AdapterView<T extends Adapter> extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setAdapter(T adapter);
}
