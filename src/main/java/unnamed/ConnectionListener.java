package unnamed;

public interface ConnectionListener {
    void onEvent(SessionEvent event);
}
