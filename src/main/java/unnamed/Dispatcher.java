package unnamed;

public interface Dispatcher {
    void dispatch(Object handler, Object event);
}
