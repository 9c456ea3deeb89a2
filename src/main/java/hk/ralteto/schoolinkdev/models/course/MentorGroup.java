/*
 * Holds a mentor group and its student list as plain data; both classes are Serializable, so a
 * group can be passed along whole, its students included.
 */
package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;
import java.util.List;

/**
 * A mentor's group of students in a semester (/api/getMentorGroups).
 */
public class MentorGroup implements Serializable {
    public String mentorGroupName;
    public List<MentorUsers> students;

    public static class MentorUsers implements Serializable {
        public String username;
        public int userID;
        public int userTypeID;
        public String nameEng;
        public String nameChi;
        public String nameSChi;
        public String preferredLanguage;
    }
}
