/*
 * Feeds an image slider with five pages whose pictures come from Firestore. Each bind reads the
 * country saved in shared preferences and fetches a link document under that country's slide
 * images. It then picks the field from slide1 to slide5 that matches the page position and hands
 * it to Glide. The document id depends on the session role: Link2 for Commercial and Link
 * otherwise. A failed fetch shows a toast with the error.
 */
package com.ixvodor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

import com.ixvodor.R;
import com.ixvodor.util.Session;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.smarteist.autoimageslider.SliderViewAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;

public class SliderAdapter extends SliderViewAdapter<SliderAdapter.SliderViewHolder> {

    /**
     * Country key read from the online_data preferences; it is reloaded on every bind, so it
     * follows changes made after the adapter is built.
     */
    private String pays;
    private FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private Context context;

    public SliderAdapter(Context context) {
        this.context = context;
    }

    private void loadPays() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("online_data", Context.MODE_PRIVATE);
        pays = sharedPreferences.getString("pays", null);
    }

    @Override
    public SliderViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ligne_image_slider, null);
        return new SliderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SliderViewHolder holder, int pos) {
        // Loaded before the query is built because pays names the top-level collection.
        loadPays();
        CollectionReference collection;
        String documentId;
        // Each part of the check is null-guarded, so a missing session or role falls through to
        // the Link document.
        if (Session.personnel != null && Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")) {
            collection = firestore.collection(pays).document("Slide").collection("Image");
            documentId = "Link2";
        } else {
            collection = firestore.collection(pays).document("Slide").collection("Image");
            documentId = "Link";
        }

        // Each bound page starts its own read of the document; the result arrives asynchronously,
        // after this method has returned.
        collection.document(documentId).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                String slide1 = documentSnapshot.getString("slide1");
                String slide2 = documentSnapshot.getString("slide2");
                String slide3 = documentSnapshot.getString("slide3");
                String slide4 = documentSnapshot.getString("slide4");
                String slide5 = documentSnapshot.getString("slide5");

                RequestBuilder request;
                // The position picks one of five fields, so page 2, for example, loads slide3;
                // positions past 4 return without touching the image.
                switch (pos) {
                    case 0:
                        request = Glide.with(context).load(slide1);
                        break;
                    case 1:
                        request = Glide.with(context).load(slide2);
                        break;
                    case 2:
                        request = Glide.with(context).load(slide3);
                        break;
                    case 3:
                        request = Glide.with(context).load(slide4);
                        break;
                    case 4:
                        request = Glide.with(context).load(slide5);
                        break;
                    default:
                        return;
                }
                request.into(holder.imageView);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(context, "Slide erreur: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getCount() {
        // Fixed at five to match the five slide fields read in onBindViewHolder.
        return 5;
    }

    class SliderViewHolder extends SliderViewAdapter.ViewHolder {

        ImageView imageView;

        public SliderViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
        }
    }

}
