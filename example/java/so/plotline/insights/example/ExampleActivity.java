/*
 * Builds a plain vertical screen in code for the example host: a button that tracks the
 * "start_tour" event, a line showing whether the "new_checkout" feature flag is on and, once the
 * SDK holds a widget of type "STORIES", a stories row. showWidgets runs once with the widgets
 * already loaded and again each time the widgets-data listener fires. Each call refreshes the flag
 * line, but the stories row is added at most once.
 */
package so.plotline.insights.example;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.FlowViews.Stories.StoriesRecyclerView;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

/**
 * The example's screen: a button that tracks an event, a feature flag's state, and the stories
 * row once the widgets are in.
 */
public class ExampleActivity extends FragmentActivity {
    public Button tourButton;
    public TextView flagLine;
    public LinearLayout layout;
    public StoriesRecyclerView storiesRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        tourButton = new Button(this);
        tourButton.setText("Start the tour");
        tourButton.setOnClickListener(v -> Track.trackEventName("start_tour"));
        flagLine = new TextView(this);
        layout.addView(tourButton);
        layout.addView(flagLine);
        setContentView(layout);
        showWidgets(Plotline.getInstance().getWidgetsData());
        // Registered after the first direct call, so widgets that arrive later still reach the
        // screen.
        Plotline.getInstance().setWidgetsDataListener(this::showWidgets);
    }

    public void showWidgets(List<WidgetData> widgets) {
        flagLine.setText("New checkout: " + (FeatureFlagStore.isFeatureFlagEnabled("new_checkout") ? "on" : "off"));
        for (WidgetData data : widgets) {
            if (storiesRow == null && "STORIES".equals(data.widget.widgetType)) {
                storiesRow = new StoriesRecyclerView(this, data.widget);
                layout.addView(storiesRow);
            }
        }
    }
}
