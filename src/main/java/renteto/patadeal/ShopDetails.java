package renteto.patadeal;

/**
 * Plain holder for one shop row of the shops page.
 */
public class ShopDetails {

    String name;
    String phone;
    String location;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
