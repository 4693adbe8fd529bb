package unnamed;

/**
 * The end of a Payload binding chain, identified by its id.
 */
public final class PayloadResolver {
    public final int id;

    public PayloadResolver(int id) {
        this.id = id;
    }
}
