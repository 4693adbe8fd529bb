package com.wellatro.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public final class MonthSummaryWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The snapshot is loaded once and shared by every widget id in this update.
        PersistedWidgetSnapshot snapshot = TallyWidgetStore.INSTANCE.loadSnapshot(context);
        for (int appWidgetId : appWidgetIds) {
            TallyWidgetStore.INSTANCE.renderMonthSummary(context, appWidgetManager, appWidgetId, snapshot);
        }
    }
}
