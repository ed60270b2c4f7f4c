package com.ixvodor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import c.d.a.a.h.f_2;

import com.ixvodor.R;
import com.ixvodor.util.Session;
import com.google.firebase.firestore.i;
import com.google.firebase.firestore.p;
import com.smarteist.autoimageslider.g_2;

public class SliderAdapter extends g_2<SliderAdapter.SliderViewHolder> {

    private String pays;
    private p firestore = p.g();
    private Context context;

    public SliderAdapter(Context context) {
        this.context = context;
    }

    /**
     * Runs on every bind, so a country saved later is picked up on the next bind. pays is null
     * when 'pays' was never stored.
     */
    private void loadPays() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("online_data", Context.MODE_PRIVATE);
        pays = sharedPreferences.getString("pays", null);
    }

    @Override
    public SliderViewHolder s(ViewGroup parent) {
        // With a null root, layout_* attributes on the row's root element are not applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ligne_image_slider, null);
        return new SliderViewHolder(view);
    }

    @Override
    public void r(final SliderViewHolder holder, int pos) {
        loadPays();
        com.google.firebase.firestore.b_2 collection;
        String documentId;
        // The null checks send users with no session or no role to the default document.
        // Commercial users read document Link2 and everyone else reads Link; the collection path
        // is the same in both branches.
        if (Session.personnel != null && Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")) {
            collection = firestore.b(pays).E("Slide").c("Image");
            documentId = "Link2";
        } else {
            collection = firestore.b(pays).E("Slide").c("Image");
            documentId = "Link";
        }

        // Each bind fetches the whole document and uses only the field for its own position.
        // Positions 0 to 4 map to slide1 to slide5.
        collection.E(documentId).f().g(new c.d.a.a.h.g_2<i>() {
            @Override
            public void c(i documentSnapshot) {
                String slide1 = documentSnapshot.o("slide1");
                String slide2 = documentSnapshot.o("slide2");
                String slide3 = documentSnapshot.o("slide3");
                String slide4 = documentSnapshot.o("slide4");
                String slide5 = documentSnapshot.o("slide5");

                c.a.a.i request;
                switch (pos) {
                    case 0:
                        request = c.a.a.c_2.t(context).r(slide1);
                        break;
                    case 1:
                        request = c.a.a.c_2.t(context).r(slide2);
                        break;
                    case 2:
                        request = c.a.a.c_2.t(context).r(slide3);
                        break;
                    case 3:
                        request = c.a.a.c_2.t(context).r(slide4);
                        break;
                    case 4:
                        request = c.a.a.c_2.t(context).r(slide5);
                        break;
                    // Any other position loads nothing and leaves the image as it was.
                    default:
                        return;
                }
                request.n(holder.imageView);
            }
        }).e(new f_2() {
            @Override
            public void d(Exception e) {
                // A failed read only shows a toast; the image view is left unchanged.
                Toast.makeText(context, "Slide erreur: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int d() {
        // 5 matches the five slide fields and switch cases 0 to 4. A larger value needs matching
        // cases, or the extra positions stay empty.
        return 5;
    }

    class SliderViewHolder extends g_2.a_2 {

        ImageView imageView;

        public SliderViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
        }
    }

}
