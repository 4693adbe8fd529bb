// Stand-in for the Flutter embedding's io.flutter.embedding.engine.systemchannels.NavigationChannel.
// With no Dart router, it keeps the initial route and the pushed routes for the Dart side to read.
package io.flutter.embedding.engine.systemchannels;

import java.util.ArrayList;
import java.util.List;

public class NavigationChannel {
    private String initialRoute;
    private final List<String> pushedRoutes = new ArrayList<>();

    public void setInitialRoute(String initialRoute) {
        this.initialRoute = initialRoute;
    }

    public void pushRoute(String route) {
        pushedRoutes.add(route);
    }

    public String getInitialRoute() {
        return initialRoute;
    }

    public List<String> getPushedRoutes() {
        return pushedRoutes;
    }
}
