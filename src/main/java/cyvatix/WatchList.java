package cyvatix;

import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The known watch brands and their models, read from watch_list.xml beside this class. Brand 0 is
 * the undefined (default) watch, the last brand the custom one, id -1, with no model.
 */
public class WatchList {

    private LinkedList<Brand> brandList = new LinkedList<Brand>();

    public WatchList() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(getClass().getResourceAsStream("/cyvatix/watch_list.xml"));
            NodeList brands = doc.getDocumentElement().getElementsByTagName("brand");
            for (int i = 0; i < brands.getLength(); i++) {
                Element brandItem = (Element) brands.item(i);
                Brand brand = new Brand(Integer.parseInt(brandItem.getAttribute("id")), brandItem.getAttribute("name"));
                NodeList models = brandItem.getElementsByTagName("model");
                for (int j = 0; j < models.getLength(); j++) {
                    Element modelItem = (Element) models.item(j);
                    brand.getModelList().add(new Model(Integer.parseInt(modelItem.getAttribute("id")), modelItem.getAttribute("name")));
                }
                brandList.add(brand);
            }
        } catch (Exception e) {
            System.err.println("error - unable to read the watch list: " + e.getMessage());
        }
    }

    public LinkedList<Brand> getBrandList() {
        return brandList;
    }

    /**
     * By position in the list, which is the brand combo's order.
     */
    public Brand getBrand(int index) {
        return brandList.get(index);
    }

    /**
     * Throws IllegalArgumentException for an id the list lacks.
     */
    public String getBrandString(byte brandId) {
        return findBrand(brandId).toString();
    }

    public String getModelString(byte brandId, byte modelId) {
        for (Model model : findBrand(brandId).getModelList()) {
            if ((byte) model.getId() == modelId) {
                return model.toString();
            }
        }
        throw new IllegalArgumentException("unknown model " + modelId + " of brand " + brandId);
    }

    /**
     * Renames brand 0 and its model 0, the default watch.
     */
    public void setDefaultWatch(String brandName, String modelName) {
        getBrand(0).setName(brandName);
        getBrand(0).getModel(0).setName(modelName);
    }

    private Brand findBrand(byte brandId) {
        for (Brand brand : brandList) {
            if ((byte) brand.getId() == brandId) {
                return brand;
            }
        }
        throw new IllegalArgumentException("unknown brand " + brandId);
    }
}
