/*
 * Models one album folder and its nested child folders, with a name localized from three language
 * variants. Gson fills the flat fields, then setSubFolders walks the JSON tree: each entry of the
 * "albumFolders" array becomes a child folder, and that same entry is passed back to the child so
 * it reads its own "albumFolders" in turn.
 */
package hk.ralteto.schoolinkdev.models.media;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.ArrayList;
import java.util.List;

public class AlbumFolders {
    public int folderID;
    public String nameChi;
    public String nameEng;
    public String nameSChi;
    public String folderImage;
    public Integer parentFolderID;
    public List<PhotoAlbums> albums;
    public List<AlbumFolders> subFolders;

    public String getName() {
        return LanguageHelper.getLocalizedText(this.nameEng, this.nameChi, this.nameSChi);
    }

    public void setSubFolders(JsonObject rootObject) {
        JsonArray folderList = rootObject.getAsJsonObject().getAsJsonArray("albumFolders");
        this.subFolders = new ArrayList<>();

        for (int i = 0; i < folderList.size(); i++) {
            AlbumFolders subFolder = new Gson().fromJson(folderList.get(i), AlbumFolders.class);
            this.subFolders.add(subFolder);
            subFolder.setSubFolders(folderList.get(i).getAsJsonObject());
        }
    }
}
