/*
 * One watch model of a brand: a numeric id and a renameable name, which toString returns.
 */
package cyvatix;

public class Model {

    private int id;
    private String name;

    public Model(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
