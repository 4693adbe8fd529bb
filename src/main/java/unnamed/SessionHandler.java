package unnamed;

public interface SessionHandler {
    void handle(SessionEvent event);
}
