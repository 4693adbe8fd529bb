package unnamed;

public interface SubscriptionKey {
}
