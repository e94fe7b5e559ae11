/*
 * Holds one troubleshooting resource: either a file, referenced by path, or an inline text body,
 * together with a display label, a name, a byte size and a delete permission flag. The
 * constructors that take content store it in path for FILE and in content for any other type.
 * isFile and isText report the kind, and getFileSize turns the stored byte count into a short
 * human-readable string.
 */
package org.cyvino.easysso.troubleshooting;

/**
 * Representation of TroubleShooting resource. </br> Can be file or text
 */
public class TroubleshootingItem {
    /**
     * Label for display; the constructors that take no separate display name copy name into it.
     */
    private String displayableName;
    private String name;
    private String path;
    private Type type;
    /**
     * Starts at 0, so getFileSize returns "0" until setSize supplies a real byte count.
     */
    private Long size = 0L;
    private String content;
    /**
     * Defaults to true; only the five-argument constructor or setCanDelete change it.
     */
    private boolean canDelete = true;

    public TroubleshootingItem() {
    }

    public TroubleshootingItem(String name, Type type) {
        displayableName = name;
        this.name = name;
        this.type = type;
    }

    /**
     * The third argument is read according to type: for FILE it becomes path and content stays
     * null, otherwise it becomes content and path stays null. type must be non-null because equals
     * is called on it.
     */
    public TroubleshootingItem(Type type, String name, String content) {
        if (type.equals(Type.FILE)) {
            path = content;
        } else {
            this.content = content;
        }
        displayableName = name;
        this.name = name;
        this.type = type;
    }

    /**
     * Same routing of content as the three-argument constructor, but it lets the display label
     * differ from name and sets the delete flag explicitly.
     */
    public TroubleshootingItem(Type type, String displayableName, String name, String content, boolean canDelete) {
        if (type.equals(Type.FILE)) {
            path = content;
        } else {
            this.content = content;
        }
        this.displayableName = displayableName;
        this.name = name;
        this.type = type;
        this.canDelete = canDelete;
    }

    public boolean canDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public String getDisplayableName() {
        return displayableName;
    }

    public void setDisplayableName(String displayableName) {
        this.displayableName = displayableName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isFile() {
        return Type.FILE.equals(getType());
    }

    public boolean isText()
    {
        return Type.TEXT.equals(getType());
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getSize() {
        return size;
    }

    /**
     * Uses truncating integer division by powers of 1024. For example, 1536 gives 1536/1024 = 1,
     * so "1k", and 5,000,000 gives 5,000,000/1,048,576 = 4, so "4M". Sizes from 1 to 1023 get a
     * "b" suffix, while 0 returns a bare "0" with no unit.
     */
    public String getFileSize() {
        String result;
        if (size == 0) {
            return "0";
        }
        if ((size) < 1024) {
            result = size + "b";
        } else if (size < 1024 * 1024) {
            result = size / 1024 + "k";
        } else if (size < 1024 * 1024 * 1024) {
            result = size / (1024 * 1024) + "M";
        } else {
            result = size / (1024 * 1024 * 1024) + "G";
        }
        return result;

    }

    public enum Type {
        FILE, TEXT
    }

}
