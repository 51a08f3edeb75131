/*
 * Builds a "more options" menu entirely in code, with no layout file: a header followed by
 * tappable rows that open other screens or log out. Each row comes from addOption, which stacks a
 * bold title, a grey subtitle and a 1-pixel separator. addDivider inserts an 8-pixel gap in the
 * page background colour. The administrators row is added only for superadmin sessions. Every
 * navigation row goes through go(), which replaces the main container and adds a back-stack entry.
 */
package com.talnovex.admin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talnovex.admin.MainActivity;
import com.talnovex.admin.R;
import com.talnovex.admin.SessionManager;

public class MasFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup c, @Nullable Bundle b) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0F172A);
        root.setPadding(0, 0, 0, 0);

        // Header
        TextView header = new TextView(requireContext());
        header.setText("  ☰  Más opciones");
        header.setTextColor(0xFFF1F5F9);
        header.setTextSize(16);
        header.setTypeface(null, android.graphics.Typeface.BOLD);
        header.setBackgroundColor(0xFF1E293B);
        header.setPadding(48, 42, 48, 42);
        root.addView(header);

        // Used only to decide whether the superadmin row is shown.
        SessionManager sm = new SessionManager(requireContext());

        addOption(root, "🍽️  Restaurantes", "Gestionar restaurantes activos",
            () -> go(new RestaurantesFragment()));
        addOption(root, "🚨  Incidencias", "Ver todas las incidencias reportadas",
            () -> go(new IncidenciasFragment()));

        if (sm.isSuperAdmin()) {
            addDivider(root);
            addOption(root, "👑  Administradores", "Gestionar cuentas de admin (superadmin)",
                () -> go(new AdminsFragment()));
        }

        // Two 8-pixel dividers in a row give a 16-pixel gap before the last group.
        addDivider(root);
        addDivider(root);
        addOption(root, "Configuracion", "Ajustes de proteccion y reasignaciones",
            () -> go(new ConfiguracionFragment()));
        addOption(root, "🚪  Cerrar sesión", "Salir de la cuenta actual",
            () -> ((MainActivity) requireActivity()).logout());

        return root;
    }

    private void addOption(LinearLayout parent, String title, String subtitle, Runnable action) {
        LinearLayout item = new LinearLayout(requireContext());
        item.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, not dp, so the rows look smaller on dense screens.
        item.setPadding(48, 28, 48, 28);
        item.setBackgroundColor(0xFF1E293B);
        // Making the row clickable and focusable lets the whole row, not just its text, receive
        // taps and keyboard focus.
        item.setClickable(true);
        item.setFocusable(true);

        TextView tvTitle = new TextView(requireContext());
        tvTitle.setText(title);
        tvTitle.setTextColor(0xFFF1F5F9);
        tvTitle.setTextSize(15);
        tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);

        TextView tvSub = new TextView(requireContext());
        tvSub.setText(subtitle);
        tvSub.setTextColor(0xFF64748B);
        tvSub.setTextSize(12);

        item.addView(tvTitle);
        item.addView(tvSub);
        item.setOnClickListener(v -> action.run());

        // Every option gets its own thin separator below it, including the last one.
        View div = new View(requireContext());
        div.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 1));
        div.setBackgroundColor(0xFF334155);

        parent.addView(item);
        parent.addView(div);
    }

    private void addDivider(LinearLayout parent) {
        View d = new View(requireContext());
        d.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 8));
        // Same colour as the root background, so this reads as empty space, not as a line.
        d.setBackgroundColor(0xFF0F172A);
        parent.addView(d);
    }

    private void go(Fragment f) {
        // Adding to the back stack lets Back return to this menu.
        requireActivity().getSupportFragmentManager().beginTransaction()
            .replace(R.id.container, f).addToBackStack(null).commit();
    }
}
