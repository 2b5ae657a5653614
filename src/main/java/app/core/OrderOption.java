package app.core;

/**
 * OrderDetails counts an option as active when kind is 2 and cancelled is false.
 */
public class OrderOption {
    public int id;
    public int kind;
    public String comment;
    public long timestamp;
    public boolean cancelled;
}
