package unnamed;

public interface ConnectionSession {
}
