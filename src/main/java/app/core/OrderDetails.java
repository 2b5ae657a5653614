package app.core;

import java.util.ArrayList;

public class OrderDetails {
    public ArrayList<OrderOption> options = new ArrayList<OrderOption>();
    public long updatedAt;
    public int serviceId;

    /**
     * Counts non-cancelled options of kind 2; an empty list gives 0.
     */
    public int countActiveOptions() {
        int n = 0;
        for (int i = 0; i < options.size(); i++) {
            OrderOption opt = options.get(i);
            if (opt.kind == 2 && !opt.cancelled) {
                n++;
            }
        }
        return n;
    }
}
