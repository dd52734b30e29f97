package renteto.patadeal;

import android.graphics.Bitmap;

/**
 * Plain holder for one product row. offer starts as "0", which means no offer; only the offers
 * list sets it. image stays null until the product's picture is loaded.
 */
public class ProductDetails {

    String title;
    String desc;
    String price;
    String offer = "0";
    String currency;
    String unit;
    String id;
    String vendor;
    String avail;
    Bitmap image;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getPrice() {
        return price;
    }

    public String getAvail() {
        return avail;
    }

    public String getId() {
        return id;
    }

    public String getUnit() {
        return unit;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setAvail(String avail) {
        this.avail = avail;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
