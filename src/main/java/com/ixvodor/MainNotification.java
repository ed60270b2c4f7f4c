/*
 * Shows the signed-in user's ten newest notifications from Firestore as a live list whose rows
 * expand to reveal details. onCreate calls initViews to set up the list view and the Firestore and
 * Auth handles, then loadNotifications builds the query and attaches an adapter that keeps
 * listening until onDestroy. The query reads a collection named by Session.personnel.getPays(),
 * then the "Notification" document, then a subcollection keyed by the user's UID. Expanding an
 * unread row writes read=true to the same path through markAsRead, and a successful write clears
 * the shared Session.unreadNotifications.
 */
package com.ixvodor;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnSuccessListener;

import com.ixvodor.holder.TextIconViewHolder;
import com.ixvodor.model.NotificationModel;
import com.ixvodor.util.Session;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.HashMap;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import common.helpers.Helpers;

public class MainNotification extends AppCompatActivity {

    private RecyclerView notificationList;
    private FirestoreRecyclerAdapter<NotificationModel, TextIconViewHolder> adapter;
    private FirebaseFirestore db;
    private FirebaseAuth auth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_notification);

        // Must run before loadNotifications, which reads db, auth and notificationList.
        initViews();

        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainNotification.this.finish();
            }
        });

        loadNotifications();
    }

    private void loadNotifications(){
            // getCurrentUser() is dereferenced directly, so a signed-in user is a precondition;
            // sorting on "timestamp" descending with a limit of 10 keeps only the ten newest
            // documents.
            Query query = db.collection(Session.personnel.getPays())
                    .document("Notification")
                    .collection(auth.getCurrentUser().getUid())
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .limit(10L);
        // Each query snapshot document is mapped onto a NotificationModel for binding.
        FirestoreRecyclerOptions<NotificationModel> options = new FirestoreRecyclerOptions.Builder<NotificationModel>().setQuery(query, NotificationModel.class).build();
        adapter = new FirestoreRecyclerAdapter<NotificationModel, TextIconViewHolder>(options) {
            @Override
            protected void onBindViewHolder(TextIconViewHolder holder, int position, NotificationModel model) {
                holder.titleText.setText(model.getTitle());
                holder.text1.setText(model.getMessage());
                // Joins the formatted date and the hour with ": " into the secondary line.
                holder.text2.setText(Helpers.dates.formatDate(model.getDate()) + ": "  + model.getHeure());
                // The unread marker shows only while the model's read flag is false.
                holder.icon3View.setVisibility(model.getRead() ? View.GONE : View.VISIBLE);

                // Tapping the row expands or collapses the message; expanding an unread one marks it as read
                holder.clickLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row's expanded state lives only in expandLayout's visibility, so
                        // this check chooses between expanding and collapsing.
                        if(holder.expandLayout.getVisibility() == View.GONE){
                            TransitionManager.beginDelayedTransition(holder.rootCard, new ChangeBounds());
                            holder.expandLayout.setVisibility(View.VISIBLE);
                            holder.iconView.setRotation(180f);
                            // model is the snapshot captured at bind time, so the marker is hidden
                            // at once rather than after the write completes.
                            if(!model.getRead()){
                                holder.icon3View.setVisibility(View.GONE);
                                markAsRead(model.getId());
                            }
                        }else {
                            TransitionManager.beginDelayedTransition(holder.rootCard, new Fade());
                            holder.expandLayout.setVisibility(View.GONE);
                            // Turning to 360 degrees looks the same as the original 0, which
                            // points the arrow back to its collapsed direction.
                            holder.iconView.setRotation(360f);
                        }
                    }
                });
            }

            @Override
            public TextIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = getLayoutInflater().inflate(R.layout.ligne_notification, parent, false);
                return new TextIconViewHolder(v);
            }
        };
        notificationList.setLayoutManager(new LinearLayoutManager(this));
        notificationList.setAdapter(adapter);
        // Begins the snapshot listener that fills and updates the list; the matching stopListening
        // call is in onDestroy.
        adapter.startListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adapter is always assigned in onCreate, so it is set here.
        adapter.stopListening();
    }

    private void initViews() {
        notificationList = findViewById(R.id.recyclerView);
        db = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
    }

    /**
     * Writes only the "read" field of one notification, using the same collection path as the
     * query; update fails if that document does not exist.
     */
    private void markAsRead(String id){
        HashMap<String, Object> map = new HashMap<>();
        map.put("read", true);

        db.collection(Session.personnel.getPays())
                .document("Notification")
                .collection(auth.getCurrentUser().getUid())
                .document(id)
                .update(map)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // unreadNotifications may be null here, so it is cleared only when present.
                        if(Session.unreadNotifications != null){
                            // The whole shared list is emptied, not just the entry for this id,
                            // and a failed write leaves it untouched because only a success
                            // listener is attached.
                            Session.unreadNotifications.clear();
                        }
                    }
                });
    }
}
