/*
 * Holds one pack's descriptive strings and its sticker list, and parcels both so a pack can travel
 * as an Intent extra. StickerPackStore builds it from the pack file and sets the two store links
 * after construction. The content provider and validator read its fields, and getTotalSize adds up
 * the stickers' file sizes.
 */
package ks.sticker.master;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker pack as the pack file describes it, with the stickers whose files are in the home
 * folder.
 */
public class StickerPack implements Parcelable {
    
    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel in) {
            return new StickerPack(in);
        }
        
        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };
    
    public final String identifier;
    public final String name;
    public final String publisher;
    public final String trayImageFile;
    public final String publisherEmail;
    public final String publisherWebsite;
    public final String privacyPolicyWebsite;
    public final String licenseAgreementWebsite;
    /**
     * Not final: the loader fills this and iosAppStoreLink after construction, from the top level
     * of the pack file rather than from the pack entry.
     */
    public String androidPlayStoreLink;
    public String iosAppStoreLink;
    /**
     * The list passed in is stored as is and getStickers returns that same object, so any change
     * made through it changes the pack.
     */
    private final List<Sticker> stickers;
    
    public StickerPack(String identifier, String name, String publisher, String trayImageFile, String publisherEmail, String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite, List<Sticker> stickers) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.stickers = stickers;
    }
    
    /**
     * Must mirror writeToParcel field for field: eight constructor strings, the two links, then
     * the stickers. A mismatch silently shifts values into the wrong fields.
     */
    private StickerPack(Parcel in) {
        identifier = in.readString();
        name = in.readString();
        publisher = in.readString();
        trayImageFile = in.readString();
        publisherEmail = in.readString();
        publisherWebsite = in.readString();
        privacyPolicyWebsite = in.readString();
        licenseAgreementWebsite = in.readString();
        androidPlayStoreLink = in.readString();
        iosAppStoreLink = in.readString();
        // Rebuilds the list with Sticker.CREATOR, which pairs with writeTypedList in
        // writeToParcel.
        stickers = in.createTypedArrayList(Sticker.CREATOR);
    }
    
    public List<Sticker> getStickers() {
        return stickers;
    }
    
    public long getTotalSize() {
        // Summed as a long. Three stickers of 20,000, 30,000 and 45,000 bytes give 95,000. A
        // sticker whose size was never set adds 0.
        long total = 0;
        for (Sticker sticker : stickers) {
            total += sticker.size;
        }
        return total;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeString(publisher);
        dest.writeString(trayImageFile);
        dest.writeString(publisherEmail);
        dest.writeString(publisherWebsite);
        dest.writeString(privacyPolicyWebsite);
        dest.writeString(licenseAgreementWebsite);
        dest.writeString(androidPlayStoreLink);
        dest.writeString(iosAppStoreLink);
        dest.writeTypedList(stickers);
    }
}
