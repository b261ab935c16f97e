/*
 * Holds one zone-cash offer as Gson maps it from JSON by the serialized names, with read-only
 * getters; amounts are integer cents, as the JSON keys state. toString renders the object back to
 * JSON with a plain Gson.
 */
package com.branevia.mobile.utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ZoneCashOffer {

    @SerializedName("id")
    private String id;

    @SerializedName("offertype_id")
    private int offerTypeId;

    @SerializedName("name")
    private String name;

    @SerializedName("buyamountincents")
    private int buyAmountInCents;

    @SerializedName("valueincents")
    private int valueInCents;

    /**
     * Threshold in cents, as its JSON key states, though the field name omits the unit.
     */
    @SerializedName("rechargethresholdincents")
    private int rechargeThreshold;

    @SerializedName("incrementamountincents")
    private int incrementAmtInCents;

    @SerializedName("minamountincents")
    private int minAmtInCents;

    @SerializedName("maxamountincents")
    private int maxAmtInCents;

    @SerializedName("description")
    private String description;

    /**
     * Boxed, so an absent max_buyable stays null, unlike the int fields, which read 0 when
     * missing, and the booleans, which read false.
     */
    @SerializedName("max_buyable")
    private Integer maxBuyable;

    @SerializedName("forcedautorecharge")
    private boolean forcedAutoRecharge;

    @SerializedName("upgrade")
    private boolean upgrade;

    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("checked")
    private boolean checked;

    @Override
    public String toString()
    {
        // A new default Gson rather than IFToolBox.newGson, so the output uses the serialized
        // names with default settings and leaves out null fields such as a missing maxBuyable.
        Gson gson = new Gson();
        return gson.toJson(this, ZoneCashOffer.class);
    }

    public String getId() {
        return id;
    }

    public int getOfferTypeId() {
        return offerTypeId;
    }

    public String getName() {
        return name;
    }

    public int getBuyAmountInCents() {
        return buyAmountInCents;
    }

    public int getValueInCents() {
        return valueInCents;
    }

    public int getRechargeThreshold() {
        return rechargeThreshold;
    }

    public int getIncrementAmtInCents() {
        return incrementAmtInCents;
    }

    public int getMinAmtInCents() {
        return minAmtInCents;
    }

    public int getMaxAmtInCents() {
        return maxAmtInCents;
    }

    public String getDescription() {
        return description;
    }

    public Integer getMaxBuyable() {
        return maxBuyable;
    }

    public boolean isForcedAutoRecharge() {
        return forcedAutoRecharge;
    }

    public boolean isUpgrade() {
        return upgrade;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isChecked() {
        return checked;
    }
}
