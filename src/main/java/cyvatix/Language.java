/*
 * Pairs a locale name with a description and returns the description from toString, so that is
 * what shows wherever the object is printed.
 */
package cyvatix;

public class Language {

    private String LocaleName;
    private String Description;

    Language(String pLocaleName, String pDescription) {
        LocaleName = pLocaleName;
        Description = pDescription;
    }

    public String getLocaleName() {
        return LocaleName;
    }

    public String getDescription() {
        return Description;
    }

    @Override
    public String toString() {
        return Description;
    }
}
