package com.wellatro.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public final class QuickAddWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The quick-add widget shows no snapshot data, so none is loaded.
        for (int appWidgetId : appWidgetIds) {
            TallyWidgetStore.INSTANCE.renderQuickAdd(context, appWidgetManager, appWidgetId);
        }
    }
}
