package unnamed;

public interface Transport {
}
