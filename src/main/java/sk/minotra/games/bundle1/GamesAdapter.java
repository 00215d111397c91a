/*
 * Supplies list rows for an array of GameDef entries by inflating the item_game layout, showing
 * each entry's icon and, when it is marked installed, an installed marker. Rows read their data
 * straight from the same array given to the superclass.
 */
package sk.minotra.games.bundle1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

public class GamesAdapter extends ArrayAdapter<GameDef> {
    private final Context context;
    private final GameDef[] values;

    public GamesAdapter(Context context, GameDef[] values) {
        super(context, R.layout.item_game, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so the status image starts empty and is only set
        // for installed games.
        View gameView = inflater.inflate(R.layout.item_game, parent, false);
        ImageView gameIcon = gameView.findViewById(R.id.ivGameIcon);
        ImageView gameStatus = gameView.findViewById(R.id.ivGameStatus);
        GameDef game = values[position];
        gameIcon.setImageDrawable(game.getIcon());
        if (game.isInstalled()) {
            gameStatus.setImageResource(R.drawable.ic_installed);
        }


        return gameView;
    }
}
