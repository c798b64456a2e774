/*
 * Builds a full-width horizontal strip, sized to its content, that shows a widget's stories
 * through a StoriesAdapter made from the widget's storiesContent.
 */
package so.plotline.insights.FlowViews.Stories;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import so.plotline.insights.Models.WidgetItem;

public class StoriesRecyclerView extends RecyclerView {

    public StoriesRecyclerView(@NonNull Context context, WidgetItem widget) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(new StoriesAdapter(widget.storiesContent));
    }
}
