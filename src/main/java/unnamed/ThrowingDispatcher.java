/*
 * A singleton Dispatcher whose dispatch always throws an exception built from the handler. Its
 * class initializer installs a nested chain of EagerInitializer bindings on Payload.
 */
package unnamed;

public final class ThrowingDispatcher implements Dispatcher {
    public static final ThrowingDispatcher INSTANCE = new ThrowingDispatcher();

    @Override
    public void dispatch(Object handler, Object event) {
        throw EagerInitializer.createException(handler);
    }

    static {
        // The chain is built inside out: PayloadResolver(1) is bound to Payload.class, then
        // transformed and bound again with 2, 3 and 4, so transform 4 is the outermost.
        EagerInitializer.install(
                EagerInitializer.bind(Payload.class,
                        EagerInitializer.transform(4,
                                EagerInitializer.bind(Payload.class,
                                        EagerInitializer.transform(3,
                                                EagerInitializer.bind(Payload.class,
                                                        EagerInitializer.transform(2,
                                                                EagerInitializer.bind(Payload.class,
                                                                        new PayloadResolver(1)))))))));
    }
}
