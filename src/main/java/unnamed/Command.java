package unnamed;

public interface Command {
    public void onItemSelected(PopupWidget item);

    public void onFocusLost(int kind);

    public void onFocusGained(int kind);
}
