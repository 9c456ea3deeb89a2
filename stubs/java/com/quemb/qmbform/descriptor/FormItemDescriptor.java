// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: what rows and sections share, a tag
// that names the item and a title that shows.
package com.quemb.qmbform.descriptor;

public abstract class FormItemDescriptor {

    protected String tag;
    protected String title;

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    /** Tells the shown form that this item changed. */
    protected abstract void changed();
}
