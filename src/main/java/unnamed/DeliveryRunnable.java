package unnamed;

/**
 * Hands one event to the subscriber's deliver when run. The kind and flag are kept as given; the
 * subscriber passes kind 6 and false.
 */
public final class DeliveryRunnable implements Runnable {
    public final EventSubscriber subscriber;
    public final SessionEvent event;
    public final int kind;
    public final boolean flag;

    public DeliveryRunnable(EventSubscriber subscriber, SessionEvent event, int kind, boolean flag) {
        this.subscriber = subscriber;
        this.event = event;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void run() {
        subscriber.deliver(event);
    }
}
