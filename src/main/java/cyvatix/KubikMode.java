package cyvatix;

/**
 * A kubik mode: its name is the resource key of its description, its id the byte sent in a write.
 */
public class KubikMode {

    private String name;
    private int id;
    private String description;

    public KubikMode(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
