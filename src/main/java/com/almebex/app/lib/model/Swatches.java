/*
 * Plain holder for one swatch value: two image URLs, a name, two flags and a product link, stored
 * through setters and returned unchanged.
 */
package com.almebex.app.lib.model;

/**
 * One value of a swatch attribute: its thumbnail and big image, and whether it is shown with a
 * checkbox and currently checked.
 */
public class Swatches {

    private String id;
    private String imgUrl;
    /**
     * Held separately from imgUrl, and nothing derives one from the other, so both must be set for
     * a swatch that shows both sizes.
     */
    private String bigImgUrl;
    private String name;
    /**
     * Both flags start false. checked is stored on its own and does not depend on displayCheckbox,
     * so it can be true even when no checkbox is shown.
     */
    private boolean checked;
    private String description;
    private boolean displayCheckbox;
    /**
     * Plain text link to a product id; nothing here checks that it matches any Product.
     */
    private String productId;

    public void setId(String id) {
        this.id = id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getBigImgUrl() {
        return bigImgUrl;
    }

    public void setBigImgUrl(String bigImgUrl) {
        this.bigImgUrl = bigImgUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDisplayCheckbox() {
        return displayCheckbox;
    }

    public void setDisplayCheckbox(boolean displayCheckbox) {
        this.displayCheckbox = displayCheckbox;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

}
