package unnamed;

public interface SessionEvent {
}
