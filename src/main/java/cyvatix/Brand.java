/*
 * Holds one watch brand from the watch list: a numeric id, a renameable name that toString shows,
 * and the ordered models that getModel reads by position.
 */
package cyvatix;

import java.util.LinkedList;

public class Brand {

    private int id;
    private String name;
    /**
     * Starts empty; WatchList appends to it directly through getModelList.
     */
    private LinkedList<Model> modelList = new LinkedList<Model>();

    public Brand(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public LinkedList<Model> getModelList() {
        return modelList;
    }

    /**
     * By position in the model list; model ids follow that order from 0.
     */
    public Model getModel(int index) {
        return modelList.get(index);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
