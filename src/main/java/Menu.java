import javax.microedition.rms.RecordStore;

/**
 * A purchase item: how many units it takes, the state (35 to 39) that asks for it and its text.
 * The units paid are kept in the record store named by the item's id, so a purchase lasts
 * across restarts.
 */
public final class Menu {
    public String text;
    public byte stateId;
    /**
     * Units the item takes.
     */
    public byte elementCount;
    /**
     * Units paid so far.
     */
    public byte start;
    /**
     * Units still to pay, handed to the billing service.
     */
    public int selection;
    private String id;

    public Menu(String id, byte count, byte stateId) {
        this.id = id;
        this.elementCount = count;
        this.stateId = stateId;
        this.selection = count;
    }

    public Menu(String id, byte count, byte stateId, String text) {
        this(id, count, stateId);
        this.text = text;
    }

    public Menu(String id, byte count, byte stateId, String[] lines) {
        this(id, count, stateId);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            buffer.append(lines[i]).append('\n');
        }
        this.text = buffer.toString();
    }

    /**
     * Reads the units paid from the item's record.
     */
    public final void init() {
        try {
            RecordStore store = RecordStore.openRecordStore(this.id, true);
            if (store.getNumRecords() > 0) {
                this.start = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("load ").append(this.id).append("--Error").toString());
        }
        this.selection = this.elementCount - this.start;
    }

    /**
     * Records one paid unit.
     */
    public final void removeOne() {
        this.start++;
        this.selection = this.elementCount - this.start;
        try {
            RecordStore store = RecordStore.openRecordStore(this.id, true);
            byte[] data = new byte[]{this.start};
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("save ").append(this.id).append("--Error").toString());
        }
    }

    /**
     * The item is spent: it can be bought again. The record is left as it is.
     */
    public final void apply() {
        this.start = 0;
        this.selection = this.elementCount;
    }

    public final boolean isActivated() {
        return this.start > 0;
    }

    public final boolean isUsed() {
        return this.start > 0;
    }

    public final boolean isFinished() {
        return this.start >= this.elementCount;
    }
}
