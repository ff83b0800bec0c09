package app.ADR;

import app.AppUtil;
import app.DateTime;
import app.DeviceInfo;
import app.KeyBuilder;
import app.Storage;
import app.StringResources;
import app.IO.HttpTransfer;
import javax.microedition.pim.Contact;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import math.IntPoint;

public class PlaceRecord extends ContactSortKey implements RecordFilter, RecordComparator {
    public String phoneText = "";
    public String title = "";
    public String comment;
    public String company;
    public String description;
    public String[] extras;
    public String phone;
    public int category;
    public int subCategory;
    public int rank2;
    public String fax;
    public String extra;
    public long modifiedAt;
    public long createdAt;
    public int removed;
    public String email2;
    public boolean selected;
    public String website;
    public int kind2;
    public String name;
    public String alias;
    public String hours;
    public String address;
    public String street;
    public int zoom;
    public int recordType;
    public IntPoint location = new IntPoint();
    public int level;
    public int group;
    public int revision;
    public int index;
    public int changeCount;
    public boolean flagged;
    public boolean verified;
    public int sortKey;
    public int secondarySort;
    public String note;
    public String[] detailLines;
    public int sortMode;

    public PlaceRecord(int sortMode) {
        this.extras = null;
        this.comment = "";
        this.company = "";
        this.changeCount = 0;
        this.revision = 0;
        this.name = "";
        this.alias = "";
        this.group = 0;
        this.index = -1;
        this.description = "";
        this.phone = "";
        this.hours = "";
        this.extra = "";
        this.kind2 = 0;
        this.street = "";
        this.zoom = 0;
        this.rank2 = 0;
        this.sortKey = 0;
        this.secondarySort = 0;
        this.email2 = "";
        this.website = "";
        this.address = "";
        this.fax = "";
        this.note = "";
        this.level = 0;
        this.sortMode = sortMode;
    }

    public PlaceRecord(int recordType, PlaceRecord r) {
        this.extras = null;
        this.comment = "";
        this.company = "";
        this.changeCount = 0;
        this.revision = 0;
        this.name = "";
        this.alias = "";
        this.group = 0;
        this.index = -1;
        this.description = "";
        this.phone = "";
        this.hours = "";
        this.extra = "";
        this.kind2 = 0;
        this.street = "";
        this.zoom = 0;
        this.rank2 = 0;
        this.sortKey = 0;
        this.secondarySort = 0;
        this.email2 = "";
        this.website = "";
        this.address = "";
        this.fax = "";
        this.note = "";
        this.level = 0;
        this.recordType = recordType;
        copyAll(r);
    }

    public PlaceRecord(int recordType, String name) {
        this.extras = null;
        this.comment = "";
        this.company = "";
        this.changeCount = 0;
        this.revision = 0;
        this.name = "";
        this.alias = "";
        this.group = 0;
        this.index = -1;
        this.description = "";
        this.phone = "";
        this.hours = "";
        this.extra = "";
        this.kind2 = 0;
        this.street = "";
        this.zoom = 0;
        this.rank2 = 0;
        this.sortKey = 0;
        this.secondarySort = 0;
        this.email2 = "";
        this.website = "";
        this.address = "";
        this.fax = "";
        this.note = "";
        this.level = 0;
        this.recordType = recordType;
        this.name = name;
    }

    public PlaceRecord(Contact c, int type) {
        this.extras = null;
        this.comment = "";
        this.company = "";
        this.changeCount = 0;
        this.revision = 0;
        this.name = "";
        this.alias = "";
        this.group = 0;
        this.index = -1;
        this.description = "";
        this.phone = "";
        this.hours = "";
        this.extra = "";
        this.kind2 = 0;
        this.street = "";
        this.zoom = 0;
        this.rank2 = 0;
        this.sortKey = 0;
        this.secondarySort = 0;
        this.email2 = "";
        this.website = "";
        this.address = "";
        this.fax = "";
        this.note = "";
        this.level = 0;
        readContact(c, type);
    }

    public PlaceRecord(PlaceRecord c) {
        this.extras = null;
        this.comment = "";
        this.company = "";
        this.changeCount = 0;
        this.revision = 0;
        this.name = "";
        this.alias = "";
        this.group = 0;
        this.index = -1;
        this.description = "";
        this.phone = "";
        this.hours = "";
        this.extra = "";
        this.kind2 = 0;
        this.street = "";
        this.zoom = 0;
        this.rank2 = 0;
        this.sortKey = 0;
        this.secondarySort = 0;
        this.email2 = "";
        this.website = "";
        this.address = "";
        this.fax = "";
        this.note = "";
        this.level = 0;
        copyAll(c);
    }

    public PlaceRecord(IntPoint p) {
        this.extras = null;
        this.comment = "";
        this.company = "";
        this.changeCount = 0;
        this.revision = 0;
        this.name = "";
        this.alias = "";
        this.group = 0;
        this.index = -1;
        this.description = "";
        this.phone = "";
        this.hours = "";
        this.extra = "";
        this.kind2 = 0;
        this.street = "";
        this.zoom = 0;
        this.rank2 = 0;
        this.sortKey = 0;
        this.secondarySort = 0;
        this.email2 = "";
        this.website = "";
        this.address = "";
        this.fax = "";
        this.note = "";
        this.level = 0;
        this.location.copyFrom(p);
    }

    public PlaceRecord(int x, int y) {
        this.extras = null;
        this.comment = "";
        this.company = "";
        this.changeCount = 0;
        this.revision = 0;
        this.name = "";
        this.alias = "";
        this.group = 0;
        this.index = -1;
        this.description = "";
        this.phone = "";
        this.hours = "";
        this.extra = "";
        this.kind2 = 0;
        this.street = "";
        this.zoom = 0;
        this.rank2 = 0;
        this.sortKey = 0;
        this.secondarySort = 0;
        this.email2 = "";
        this.website = "";
        this.address = "";
        this.fax = "";
        this.note = "";
        this.level = 0;
        this.location.set(x, y);
    }

    public PlaceRecord() {
        this.extras = null;
        this.comment = "";
        this.company = "";
        this.changeCount = 0;
        this.revision = 0;
        this.name = "";
        this.alias = "";
        this.group = 0;
        this.index = -1;
        this.description = "";
        this.phone = "";
        this.hours = "";
        this.extra = "";
        this.kind2 = 0;
        this.street = "";
        this.zoom = 0;
        this.rank2 = 0;
        this.sortKey = 0;
        this.secondarySort = 0;
        this.email2 = "";
        this.website = "";
        this.address = "";
        this.fax = "";
        this.note = "";
        this.level = 0;
    }

    private static void appendSeparated(StringBuffer buf, String value) {
        if (value != null) {
            if (buf.length() > 0) {
                buf.append(" ");
            }
            buf.append(value);
        }
    }

    public final void appendDisplayName(StringBuffer buf) {
        if (AppUtil.isNotEmpty(this.name)) {
            buf.append(formatShort());
        } else if (AppUtil.isNotEmpty(this.email2)) {
            buf.append(this.email2);
        } else {
            buf.append(DeviceInfo.generatedId);
        }
    }

    public final void appendIdentity(StringBuffer buf) {
        KeyBuilder kb = new KeyBuilder();
        if (AppUtil.isNotEmpty(this.name)) {
            kb.append(this.name);
        }
        if (AppUtil.isNotEmpty(this.phone)) {
            kb.append(this.phone);
        }
        if (AppUtil.isNotEmpty(this.email2)) {
            kb.append(this.email2);
        }
        if (kb.getAppendCount() > 0) {
            buf.append(kb.toString());
        } else {
            buf.append(DeviceInfo.generatedId);
        }
    }

    public static String ensureHttp(String url) {
        if (url.length() == 0 || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return new StringBuffer().append("http://").append(url).toString();
    }

    public final int compareBy(PlaceRecord a, PlaceRecord b) {
        if (a == null || b == null) {
            return 0;
        }
        int v;
        switch (this.sortMode) {
            case 1:
                v = AppUtil.compareIgnoreCase(a.name, b.name);
                break;
            case 2:
                v = a.compareIgnoringPriority((ContactSortKey) b);
                break;
            case 3:
                v = a.compareByIdentity(b);
                break;
            case 4:
                v = a.compareByRankThenSort(b);
                break;
            case 5:
                v = a.compareByRank(b);
                break;
            default:
                v = 0;
                break;
        }
        return signum(v);
    }

    public int compare(byte[] rec1, byte[] rec2) {
        try {
            if (rec1.length != rec2.length || !AppUtil.regionEquals(rec1, rec2, 0, rec1.length)) {
                return compareBy(Storage.parseAddress(rec1, false), Storage.parseAddress(rec2, false));
            }
            return 0;
        } catch (Throwable th) {
            return -1;
        }
    }

    public final int compareDefault(PlaceRecord o) {
        int i = compareAll((ContactSortKey) o);
        return i == 0 ? compareLocation(o, 50) : i;
    }

    public final int compareByIdentity(PlaceRecord o) {
        int i = 0;
        if (!AppUtil.isNotEmpty(this.name) && !AppUtil.isNotEmpty(o.name) && !AppUtil.isNotEmpty(this.firstName) && !AppUtil.isNotEmpty(o.firstName)) {
            i = compareLocation(o, 50);
        }
        if (i == 0) {
            i = compareIgnoringPriority((ContactSortKey) o);
        }
        if (i == 0) {
            return AppUtil.compareIgnoreCase(this.name, o.name);
        }
        return i;
    }

    // Coordinate differences inside the threshold count as equal.
    public final int compareLocation(PlaceRecord o, int threshold) {
        int i = this.location.getX() - o.location.getX();
        if (i > (-threshold) && i < threshold) {
            i = 0;
        }
        if (i == 0) {
            i = this.location.getY() - o.location.getY();
        }
        return (i <= (-threshold) || i >= threshold) ? i : 0;
    }

    public final int compareByRank(PlaceRecord o) {
        int order = -(this.level - o.level);
        if (order == 0) {
            if (this.sortKey > 0 || o.sortKey > 0) {
                order = this.sortKey - o.sortKey;
            } else {
                order = this.rank2 - o.rank2;
            }
        }
        if (order == 0) {
            return compareByIdentity(o);
        }
        return order;
    }

    public final int compareByRankThenSort(PlaceRecord o) {
        int order = -(this.level - o.level);
        if (order == 0) {
            if (this.sortKey > 0 || o.sortKey > 0) {
                order = this.secondarySort - o.secondarySort;
                if (order == 0) {
                    order = this.sortKey - o.sortKey;
                }
            } else {
                order = this.rank2 - o.rank2;
            }
        }
        return order == 0 ? compareByIdentity(o) : order;
    }

    public final int compareByFields(PlaceRecord o) {
        int c = 0;
        if (this.name != null && o.name != null) {
            c = AppUtil.compareIgnoreCase(this.name, o.name);
        }
        if (c == 0 && this.phone != null && o.phone != null) {
            c = AppUtil.compareIgnoreCase(this.phone, o.phone);
        }
        if (c == 0 && this.email2 != null && o.email2 != null) {
            c = AppUtil.compareIgnoreCase(this.email2, o.email2);
        }
        if (c == 0) {
            c = compareAll((ContactSortKey) o);
        }
        if (c == 0) {
            return compareLocation(o, 0);
        }
        return c;
    }

    public final void copyFrom(PlaceRecord o, boolean includeLocation) {
        if (includeLocation) {
            if (o.location != null) {
                o.location.copyTo(this.location);
            }
            this.group = o.group;
            this.index = o.index;
            this.kind2 = o.kind2;
            this.changeCount = o.changeCount;
            this.revision = o.revision;
            this.level = o.level;
        }
        this.priority = o.priority;
        this.phoneText = nullToEmpty(o.phoneText);
        this.rank = o.rank;
        this.title = nullToEmpty(o.title);
        this.firstName = nullToEmpty(o.firstName);
        this.lastName = nullToEmpty(o.lastName);
        this.kind = o.kind;
        this.email = nullToEmpty(o.email);
        this.flags = o.flags;
        this.street = nullToEmpty(o.street);
        this.zoom = o.zoom;
        this.displayName = nullToEmpty(o.displayName);
        this.nickname = nullToEmpty(o.nickname);
        this.extra = nullToEmpty(o.extra);
        this.key = nullToEmpty(o.key);
        this.comment = nullToEmpty(o.comment);
        this.company = nullToEmpty(o.company);
        this.description = nullToEmpty(o.description);
        if (o.extras != null) {
            this.extras = new String[6];
            for (int i = 0; i < 6; i++) {
                this.extras[i] = nullToEmpty(o.extras[i]);
            }
        }
    }

    public final void copyAll(PlaceRecord o) {
        copyFrom(o, true);
        copyExtras(o);
    }

    public static PlaceRecord copyOf(PlaceRecord source) {
        return source == null ? null : new PlaceRecord(source);
    }

    public final void copyExtras(PlaceRecord o) {
        this.modifiedAt = o.modifiedAt;
        this.createdAt = o.createdAt;
        this.removed = o.removed;
        this.email2 = nullToEmpty(o.email2);
        this.phone = nullToEmpty(o.phone);
        this.website = nullToEmpty(o.website);
        this.address = nullToEmpty(o.address);
        this.fax = nullToEmpty(o.fax);
        this.name = nullToEmpty(o.name);
        this.category = o.category;
        this.subCategory = o.subCategory;
        this.hours = nullToEmpty(o.hours);
        this.alias = nullToEmpty(o.alias);
        this.verified = o.verified;
    }

    public static PlaceRecord ofGroup(int group) {
        PlaceRecord r = new PlaceRecord();
        r.recordType = 4;
        r.group = group;
        return r;
    }

    public final boolean readFrom(KeyBuilder kb, boolean detailed) {
        this.name = kb.nextToken();
        this.priority = StringResources.findZoneId(kb.nextToken(), true);
        this.firstName = kb.nextToken();
        this.displayName = kb.nextToken();
        this.key = kb.nextToken();
        this.company = kb.nextToken();
        this.phone = kb.nextToken();
        this.email2 = kb.nextToken();
        this.website = kb.nextToken();
        this.address = kb.nextToken();
        this.fax = kb.nextToken();
        this.location.setX(kb.parseInt());
        this.location.setY(kb.parseInt());
        return true;
    }

    public final String describeLocation() {
        return new StringBuffer().append(StringResources.getString(384)).append(":\n").append(this.location.longitudeText()).append("\n").append(StringResources.getString(385)).append(":\n").append(this.location.latitudeText()).toString();
    }

    public final String coordinatePair() {
        return new StringBuffer().append("(").append(this.location.longitudeText()).append(",").append(this.location.latitudeText()).append(")").toString();
    }

    public final String formatEmail() {
        if (!AppUtil.isNotEmpty(this.email2)) {
            return null;
        }
        return AppUtil.isNotEmpty(this.name) ? new StringBuffer().append("\"").append(this.name).append("\" <").append(this.email2).append(">").toString() : this.email2;
    }

    public final String formatModified() {
        if (this.modifiedAt == 0) {
            return "";
        }
        return new DateTime(this.modifiedAt).formatIsoDateTime();
    }

    public final String formatHeading() {
        if (this.nickname != null && this.nickname.length() > 0) {
            return new StringBuffer().append(this.firstName).append(" (").append(this.nickname).append(")").toString();
        }
        if (this.firstName != null && this.firstName.length() > 0) {
            return this.firstName;
        }
        return "";
    }

    public final String formatSummary() {
        StringBuffer buf = new StringBuffer();
        buf.append(formatHeading());
        if (buf.length() == 0) {
            return "";
        }
        if (this.rank != 0 && Storage.keepScreenOn) {
            buf.append(new StringBuffer().append(", ").append(phoneTypeFullWithIndex()).toString());
        }
        if (this.priority != 0) {
            buf.append(new StringBuffer().append(", ").append(phoneTypeFull()).toString());
        }
        return buf.toString();
    }

    public final String formatRole() {
        if (((this.displayName == null || this.displayName.length() == 0) && this.kind2 != 3) && this.kind2 != 4) {
            return "";
        }
        if (this.displayName == null || this.displayName.length() == 0) {
            return Storage.showCoordinates ? new StringBuffer().append(StringResources.getString(386)).append("\n").append(coordinatePair()).toString() : StringResources.getString(386);
        } else if (this.key == null || this.key.length() == 0) {
            return this.displayName;
        } else {
            return (StringResources.getZoneValue(this.priority) & 1) != 0 ? new StringBuffer().append(this.key).append(" ").append(this.displayName).toString() : new StringBuffer().append(this.displayName).append(" ").append(this.key).toString();
        }
    }

    public final String formatRegion() {
        String city = AppUtil.safeLeft(this.firstName, 10);
        String type = AppUtil.safeLeft(this.displayName, 10);
        if (city.length() == 0) {
            return coordinatePair();
        }
        return new StringBuffer().append(city).append(", ").append(type).toString();
    }

    public final String typeLabel() {
        switch (this.kind2) {
            case 2:
                return StringResources.getString(380);
            case 3:
            case 4:
                return StringResources.getString(381);
            case 5:
            case 6:
                return StringResources.getString(382);
            case 7:
                return new StringBuffer().append(StringResources.getString(388)).append(" ").append(this.extra).toString();
            case 8:
                return StringResources.getString(387);
            default:
                return null;
        }
    }

    public final String serialize(boolean full) {
        KeyBuilder kb = new KeyBuilder();
        kb.append(this.name);
        kb.append(phoneTypeFull());
        kb.append(this.firstName);
        kb.append(this.displayName);
        kb.append(this.key);
        kb.append(this.company);
        kb.append(this.phone);
        kb.append(this.email2);
        kb.append(this.website);
        kb.append(this.address);
        kb.append(this.fax);
        kb.append(Integer.toString(this.location.getX()));
        kb.append(Integer.toString(this.location.getY()));
        if (full) {
            kb.append(Integer.toString(this.index));
            kb.append(new DateTime(this.modifiedAt).formatDateUnderscore());
            kb.append(new DateTime(this.createdAt).formatDateUnderscore());
            kb.append(this.lastName);
            kb.append(Integer.toString(this.kind));
            kb.append(this.email);
            kb.append(Integer.toString(this.flags));
            kb.append(this.nickname);
            kb.append(Integer.toString(this.kind2));
            kb.append(Integer.toString(this.group));
            kb.append(this.extra);
            kb.append(Integer.toString(this.category));
            kb.append(Integer.toString(this.subCategory));
            kb.append(Integer.toString(this.rank2));
            kb.append(this.hours);
        }
        return kb.toString();
    }

    public final void readContact(Contact c, int group) {
        String[] f;
        StringBuffer nameBuf = new StringBuffer();
        int flags = 0;
        if (group == 1) {
            flags = 8;
        } else if (group == 2) {
            flags = 512;
        }
        try {
            f = c.getStringArray(106, 0);
            appendSeparated(nameBuf, f[3]);
            appendSeparated(nameBuf, f[1]);
            appendSeparated(nameBuf, f[0]);
            this.name = nameBuf.toString();
        } catch (Throwable th) {
        }
        if (this.name.length() == 0) {
            try {
                this.name = c.getString(105, 0);
            } catch (Throwable th2) {
            }
        }
        if (group != 0) {
            this.name = new StringBuffer().append(this.name).append(" ").append(groupLabel(group)).toString();
        }
        try {
            int i = 0;
            if (flags != 0) {
                i = c.countValues(100) - 1;
                while (i > 0 && (c.getAttributes(100, i) & flags) == 0) {
                    i--;
                }
            }
            String[] key = c.getStringArray(100, i);
            this.phoneText = nullToEmpty(key[6]);
            this.title = nullToEmpty(key[4]);
            this.firstName = nullToEmpty(key[3]);
            this.displayName = nullToEmpty(key[2]);
            this.company = nullToEmpty(key[5]);
        } catch (Throwable th3) {
        }
        try {
            int phoneIndex = 0;
            if (flags != 0) {
                phoneIndex = c.countValues(115) - 1;
                while (phoneIndex > 0 && (c.getAttributes(115, phoneIndex) & flags) == 0) {
                    phoneIndex--;
                }
            }
            this.phone = c.getString(115, phoneIndex);
        } catch (Throwable th4) {
        }
        try {
            int emailIndex = 0;
            if (flags != 0) {
                emailIndex = c.countValues(103) - 1;
                while (emailIndex > 0 && (c.getAttributes(103, emailIndex) & flags) == 0) {
                    emailIndex--;
                }
            }
            this.email2 = c.getString(103, emailIndex);
        } catch (Throwable th5) {
        }
        parsePhoneType();
    }

    public final String phoneTypeLabel() {
        return StringResources.getZoneName(this.priority, false);
    }

    public final String phoneLabelWithIndex() {
        return StringResources.getZoneString(this.priority, this.rank, false);
    }

    public final String nameOrRegion() {
        if (this.name == null || this.name.length() <= 0) {
            return formatRegion();
        }
        return this.name;
    }

    public final String nameWithGroup() {
        String label = this.name;
        if (this.group != 0) {
            label = new StringBuffer().append(label).append(" ").append(groupLabel(this.group)).toString();
        }
        return label;
    }

    public final String toQueryString() {
        return new StringBuffer().append("an=").append(HttpTransfer.urlEncodeAll(nameOrRegion())).append("&ac=").append(this.priority).append("&acs=").append(this.rank).append("&ap=").append(HttpTransfer.urlEncodeAll(this.firstName)).append("&aps=").append(HttpTransfer.urlEncodeAll(this.nickname)).append("&as=").append(HttpTransfer.urlEncodeAll(this.displayName)).append("&ah=").append(HttpTransfer.urlEncodeAll(this.key)).append("&apc=").append(HttpTransfer.urlEncodeAll(this.company)).append("&tel=").append(HttpTransfer.urlEncodeAll(this.phone)).append("&x=").append(this.location.getX()).append("&y=").append(this.location.getY()).toString();
    }

    public final String phoneTypeFull() {
        return StringResources.getZoneName(this.priority, true);
    }

    public final String phoneTypeFullWithIndex() {
        return StringResources.getZoneString(this.priority, this.rank, true);
    }

    public final String dialogText() {
        String str;
        if (this.firstName == null || this.firstName.length() <= 0) {
            if (this.name == null || this.name.length() <= 0) {
                return new StringBuffer().append(this.location.longitudeText()).append("\n").append(this.location.latitudeText()).toString();
            }
            return this.name;
        } else if ((str = formatRole()).length() <= 0) {
            return this.firstName;
        } else {
            return new StringBuffer().append(str).append("\n").append(this.firstName).toString();
        }
    }

    public static String groupLabel(int n) {
        switch (n) {
            case 1:
                return StringResources.getString(119);
            case 2:
                return StringResources.getString(175);
            case 3:
                return StringResources.getString(178);
            case 4:
                return StringResources.getString(179);
            default:
                return "";
        }
    }

    public final String formatLong() {
        return formatText(1, -1, true);
    }

    public final String formatLongPlain() {
        return formatText(1, -1, false);
    }

    public final String formatShortRich() {
        return formatText(1, 1, true);
    }

    public final String formatShort() {
        return formatText(1, 1, false);
    }

    public final String formatNoPhone() {
        return formatText(0, 1, true);
    }

    public final String formatTitleLine() {
        StringBuffer buf = new StringBuffer();
        String role = formatRole();
        String head = formatHeading();
        if (head.length() > 0) {
            if (this.priority != 0) {
                buf.append(new StringBuffer().append(phoneTypeFull()).append(", ").toString());
            }
            buf.append(new StringBuffer().append(head).append(" ").toString());
            buf.append(role);
        }
        return buf.toString();
    }

    public final String formatText(int phonePos, int detailLevel, boolean rich) {
        StringBuffer buf = new StringBuffer();
        String role = formatRole();
        String heading = formatHeading();
        if (phonePos < 0 && this.phone != null && this.phone.length() > 0) {
            if (rich) {
                buf.append(new StringBuffer().append("\u0003\u0005").append(this.phone).append("\u0006").toString());
            } else {
                buf.append(this.phone);
            }
        }
        if (this.name != null && this.name.length() > 0) {
            if (buf.length() > 0) {
                buf.append("\n");
            }
            buf.append(this.name);
        }
        if (heading.length() > 0) {
            if (detailLevel < 0) {
                if (this.description != null && this.description.length() > 0) {
                    if (buf.length() > 0) {
                        buf.append("\n");
                    }
                    buf.append(this.description);
                }
                if (role.length() > 0) {
                    if (buf.length() > 0) {
                        buf.append("\n");
                    }
                    buf.append(role);
                }
                if (buf.length() > 0) {
                    buf.append("\n");
                }
                if (this.company != null && this.company.length() > 0) {
                    buf.append(this.company);
                    buf.append("  ");
                }
                buf.append(heading);
            } else {
                if (buf.length() > 0) {
                    buf.append("\n");
                }
                if (this.company != null && this.company.length() > 0) {
                    buf.append(this.company);
                    buf.append("  ");
                }
                buf.append(heading);
                if (this.rank != 0 && Storage.keepScreenOn) {
                    buf.append(new StringBuffer().append(", ").append(phoneTypeFullWithIndex()).toString());
                }
                if (this.priority != 0) {
                    buf.append(new StringBuffer().append(", ").append(phoneTypeFull()).toString());
                }
                if (this.description != null && this.description.length() > 0) {
                    buf.append("\n");
                    buf.append(this.description);
                }
                if (role.length() > 0) {
                    buf.append("\n");
                    buf.append(role);
                }
            }
        } else if (this.description != null && this.description.length() > 0) {
            if (buf.length() > 0) {
                buf.append("\n");
            }
            buf.append(this.description);
        } else if (this.name == null || this.name.length() == 0) {
            if (buf.length() > 0) {
                buf.append("\n");
            }
            buf.append(describeLocation());
        }
        if (detailLevel < 0) {
            if (this.rank != 0 && Storage.keepScreenOn) {
                if (buf.length() > 0) {
                    buf.append("\n");
                }
                buf.append(new StringBuffer().append(phoneLabelWithIndex()).append(" (").append(phoneTypeFullWithIndex()).append(")").toString());
            }
            if (this.priority != 0) {
                if (buf.length() > 0) {
                    buf.append("\n");
                }
                buf.append(new StringBuffer().append(phoneTypeLabel()).append(" (").append(phoneTypeFull()).append(")").toString());
            }
        }
        if (phonePos > 0 && this.phone != null && this.phone.length() > 0) {
            if (buf.length() > 0) {
                buf.append("\n");
            }
            if (rich) {
                buf.append(new StringBuffer().append("\u0003").append(this.phone).toString());
            } else {
                buf.append(this.phone);
            }
        }
        if (this.comment != null && this.comment.length() > 0 && (this.key == null || this.key.length() == 0)) {
            if (buf.length() > 0) {
                buf.append("\n");
            }
            buf.append(this.comment);
        }
        if (AppUtil.isNotEmpty(this.hours)) {
            if (buf.length() > 0) {
                buf.append("\n");
            }
            buf.append(this.hours);
        }
        String anyType = typeLabel();
        if (anyType != null) {
            if (rich) {
                buf.append(new StringBuffer().append("\n\n\u0004\u0005").append(anyType).append("\u0006").toString());
            } else {
                buf.append(new StringBuffer().append("\n\n").append(anyType).toString());
            }
        }
        if (this.name == null || this.name.length() == 0) {
            buf.insert(0, "\n");
        }
        return buf.toString();
    }

    public final String formatMinimal() {
        return formatText(-1, 1, true);
    }

    public final String categoryLabel() {
        if (this.category == 0) {
            return "";
        }
        String nodeName;
        String itemName;
        if (this.category == 9999 && this.detailLines != null && this.detailLines.length >= 4) {
            nodeName = this.detailLines[0];
            itemName = this.detailLines[2];
        } else {
            nodeName = StringResources.getNodeName(this.category);
            itemName = StringResources.getItemName(this.category, this.subCategory);
        }
        if (itemName.length() == 0) {
            return nodeName;
        }
        return new StringBuffer().append(nodeName).append(" / ").append(itemName).toString();
    }

    public final String formatSingleLine() {
        StringBuffer buf = new StringBuffer();
        boolean hasRole = false;
        if (AppUtil.isNotEmpty(this.phone)) {
            buf.append("\u0003");
        }
        if (this.name != null && this.name.length() != 0) {
            buf.append(new StringBuffer().append(this.name).append("  ").toString());
            hasRole = true;
        }
        String role = formatRole();
        String heading = formatHeading();
        if (this.kind2 == 8 && (AppUtil.isNotEmpty(role) || AppUtil.isNotEmpty(this.description))) {
            buf.append(StringResources.getString(539));
            buf.append(" ");
        }
        if (AppUtil.isNotEmpty(this.description)) {
            buf.append(new StringBuffer().append(this.description).append("  ").toString());
            hasRole = true;
        }
        if (heading.length() > 0) {
            if (role.length() > 0) {
                buf.append(new StringBuffer().append(role).append("  ").toString());
            }
            if (this.company != null && this.company.length() > 0) {
                buf.append(new StringBuffer().append(this.company).append("  ").toString());
            }
            buf.append(new StringBuffer().append(heading).append("  ").toString());
            hasRole = true;
        }
        if (!hasRole) {
            buf.append(new StringBuffer().append(this.location.longitudeText()).append(" ").append(this.location.latitudeText()).append("  ").toString());
        }
        if (this.rank != 0) {
            buf.append(new StringBuffer().append(phoneTypeFullWithIndex()).append("  ").toString());
        }
        if (this.priority != 0) {
            buf.append(new StringBuffer().append(phoneTypeFull()).append("  ").toString());
        }
        if (this.phone != null && this.phone.length() > 0) {
            buf.append(new StringBuffer().append(this.phone).append("  ").toString());
        }
        if (this.comment != null && this.comment.length() > 0 && (this.key == null || this.key.length() == 0)) {
            buf.append(new StringBuffer().append("\n").append(this.comment).toString());
        }
        return buf.toString();
    }

    public final boolean hasNameOrTitle() {
        return AppUtil.isNotEmpty(this.firstName) || AppUtil.isNotEmpty(this.displayName);
    }

    public final boolean matchesRecord(PlaceRecord r) {
        if (r == null) {
            return false;
        }
        switch (this.recordType) {
            case 1:
                if (AppUtil.compareIgnoreCase(this.name, r.name) == 0) {
                    return true;
                }
                return false;
            case 2:
                if (compareByIdentity(r) == 0) {
                    return true;
                }
                return false;
            case 3:
                if (compareIgnoringPriority((ContactSortKey) r) == 0) {
                    return true;
                }
                return false;
            case 4:
                if (this.group == r.group) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public boolean matches(byte[] rec) {
        try {
            return matchesRecord(Storage.parseAddress(rec, false));
        } catch (Throwable th) {
            return false;
        }
    }

    public final boolean isEmpty() {
        boolean isEmpty;
        if (this.removed > 0) {
            return false;
        }
        if (!AppUtil.isNotEmpty(this.firstName) && !AppUtil.isNotEmpty(this.key) && !AppUtil.isNotEmpty(this.displayName) && !AppUtil.isNotEmpty(this.extra) && !AppUtil.isNotEmpty(this.lastName) && !AppUtil.isNotEmpty(this.email)) {
            if (this.category == 0 && !AppUtil.isNotEmpty(this.nickname)) {
                isEmpty = true;
            } else {
                isEmpty = false;
            }
            return isEmpty;
        }
        return false;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public final void parsePhoneType() {
        if (this.phoneText.length() != 0 && this.priority == 0) {
            int p = StringResources.findZoneId(this.phoneText, true);
            if (p < 0) {
                p = StringResources.findZoneId(this.phoneText, false);
            }
            if (p > 0) {
                this.phoneText = "";
                this.priority = p;
            }
        }
    }

    public final void splitCityType() {
        if (this.key.length() == 0) {
            int count = this.displayName.length();
            int fstart = -1;
            int fend = -1;
            int pos = 0;
            while (pos < count) {
                while (pos < count && this.displayName.charAt(pos) == ' ') {
                    pos++;
                }
                if (pos >= count) {
                    break;
                }
                if (Character.isDigit(this.displayName.charAt(pos))) {
                    fend = pos;
                } else if (fstart < 0) {
                    fstart = pos;
                }
                pos = this.displayName.indexOf(32, pos);
                if (pos < 0) {
                    break;
                }
                pos++;
            }
            if (fend > 0) {
                this.key = this.displayName.substring(fend);
                this.displayName = this.displayName.substring(0, fend).trim();
            } else if (fstart > 0) {
                this.key = this.displayName.substring(0, fstart).trim();
                this.displayName = this.displayName.substring(fstart);
            }
        }
    }

    public final void markRemoved() {
        this.removed = 1;
    }

    public String toString() {
        return serialize(true);
    }

    public static int signum(int i) {
        return i < 0 ? -1 : i > 0 ? 1 : 0;
    }

    public final void touch() {
        this.modifiedAt = DateTime.nowMillis();
        if (this.createdAt == 0) {
            this.createdAt = this.modifiedAt;
        }
    }

    public final boolean hasLocation() {
        return (this.location.getX() == 0 && this.location.getY() == 0) ? false : true;
    }

    public static boolean isValidEmail(String s) {
        if (!AppUtil.isNotEmpty(s)) {
            return false;
        }
        int length = s.length();
        int at = s.indexOf("@");
        if (at < 0 || at == 0 || s.indexOf("@", at + 1) >= 0) {
            return false;
        }
        int dot = s.indexOf(".", at);
        if (dot < 0 || dot == at + 1 || s.charAt(length - 1) == '.' || s.indexOf("..", at) >= 0) {
            return false;
        }
        return true;
    }

    public final boolean hasValidEmail() {
        return isValidEmail(this.email2);
    }

    // A leading '+' is skipped; every other character must be a digit.
    public static boolean isNumeric(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 0) {
            return false;
        }
        boolean checkNext = chars[0] != '+';
        int i = 0;
        while (true) {
            if (checkNext) {
                if (i >= chars.length) {
                    return true;
                }
                if (!Character.isDigit(chars[i])) {
                    return false;
                }
                checkNext = false;
            } else {
                i++;
                checkNext = true;
            }
        }
    }

    public final boolean hasNumericPhone() {
        return isNumeric(this.phone);
    }

    public static boolean startsWithHttp(String url) {
        return url.startsWith("http://");
    }
}
