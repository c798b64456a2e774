package so.plotline.insights.Database;

import so.plotline.insights.Models.WidgetItem;

/**
 * A widget as the host's slot knows it, by its client element id.
 */
public class WidgetData {
    public final String clientElementId;
    public final WidgetItem widget;

    public WidgetData(WidgetItem widget) {
        // Taken from the widget and may be null; WidgetsUpdateTask skips such widgets.
        this.clientElementId = widget.clientElementId;
        this.widget = widget;
    }
}
