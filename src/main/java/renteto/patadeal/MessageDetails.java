/*
 * Plain holder for one message's time, sender, subject, description and budget. It is filled
 * through setters and read through getters, with no checks on any value.
 */
package renteto.patadeal;

public class MessageDetails {

    String time;
    String from;
    String sub;
    String desc;
    String budget;

    String currency;

    public String getDesc() {
        return desc;
    }

    /**
     * getName and setName read and write the from field, which holds the sender.
     */
    public String getName() {
        return from;
    }

    public String getSub() {
        return sub;
    }

    public String getTime() {
        return time;
    }

    public String getBudget() {
        return budget;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setName(String name) {
        from = name;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setBudget(String b) {
        this.budget = b;
    }
}
