package game.UI;

public interface DialogListener {

	void onResult(Dialog source, int action);
}
