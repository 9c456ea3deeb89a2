package hk.ralteto.schoolinkdev.models.account;

import java.io.Serializable;

/**
 * A class a teacher teaches (/api/getClasses).
 */
public class Classes implements Serializable {

    /**
     * Serializable, so a class can travel in an Intent or Bundle.
     */
    public int classID;
    public String className;
}
