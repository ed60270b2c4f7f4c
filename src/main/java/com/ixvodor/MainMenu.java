/*
 * Main screen that swaps fragments in frame_main_menu from a bottom navigation bar, starting on
 * MainHome. onCreate loads the personnel data into Session and sets up the views. It also adds a
 * badge to the fourth navigation item, listens to the user's newest notification when signed in,
 * and checks a remote version document that can raise an optional or a blocking update dialog.
 * Orders and account need a signed-in user, or else ConnectionFragment is shown, and opening the
 * account hides the badge. The back key asks for confirmation before finishing.
 */
package com.ixvodor;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;

public class MainMenu extends AppCompatActivity {

    /**
     * Set in both onCreate and initViews, so it points at the most recently created menu; cleared in onDestroy.
     */
    public static MainMenu instance;
    private BottomNavigationView bottomNavigation;
    private FirebaseFirestore firestore;
    private FirebaseAuth firebaseAuth;
    private ImageView notificationBadge;
    private View notificationBadgeContainer;
    private TextView panierCountText;
    /**
     * Handle returned by addSnapshotListener, kept so onDestroy can stop the live notification
     * listener.
     */
    private ListenerRegistration notificationRegistration;


    /**
     * Reads Version/appData once. The role picks which fields are compared: Commercial uses
     * versionCodeCommercial and versionCodeCommercialForce, while any other or null role uses
     * versionCode and versionCodeForce.
     */
    private void checkAppVersion(){
        firestore.collection("Version")
                .document("appData")
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful()){
                    if(task.getResult().exists()){
                        if(Session.personnel.getRole()!= null && Session.personnel.getRole().equals("Commercial")){
                            long versionCode = task.getResult().getLong("versionCodeCommercial");
                            Boolean forceUpdate = task.getResult().getBoolean("versionCodeCommercialForce");
                            // Only a stored value above 20 prompts: 21 opens a dialog, and 20 or
                            // less does nothing. The force flag then picks the blocking dialog
                            // over the dismissible one.
                            if(20 >= versionCode){
                                // already up to date
                            }else{
                                if(forceUpdate){
                                    showForceUpdateDialog();
                                }else
                                    showUpdateDialog();
                            }
                        }else{
                            long versionCode = task.getResult().getLong("versionCode");
                            Boolean forceUpdate = task.getResult().getBoolean("versionCodeForce");
                            if(20 >= versionCode){
                                // already up to date
                            }else{
                               if(forceUpdate){
                                   showForceUpdateDialog();
                               }else
                                   showUpdateDialog();
                            }
                        }
                    }
                }else{
                    // A read that succeeds without finding the document does nothing; a failed
                    // read shows a toast with the exception message.
                    Toast.makeText(getApplicationContext(), "erreur: "+task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private void listenNotifications(){
        // Path: the collection named by Session.personnel.getPays(), then document Notification,
        // then a subcollection named by the uid, newest timestamp first, limited to one. Each
        // snapshot therefore holds at most one document, and the listener fires again whenever
        // that result changes.
        notificationRegistration = firestore.collection(Session.personnel.getPays())
                .document("Notification")
                .collection(firebaseAuth.getCurrentUser().getUid())
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(1).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                // A null snapshot, which comes with an error, is handled like an empty one and
                // hides the badge.
                if(snapshots == null || snapshots.isEmpty()){
                    notificationBadge.setVisibility(View.GONE);
                    panierCountText.setVisibility(View.GONE);
                }else{
                    // Each document updates the badge in turn, so the last one in the snapshot
                    // decides. An unread one replaces Session.unreadNotifications with a one-item list
                    // holding "notification".
                    for(DocumentSnapshot document : snapshots){
                        if(document.getBoolean("read")){
                            notificationBadge.setVisibility(View.GONE);
                            panierCountText.setVisibility(View.GONE);
                        }else{
                            Session.unreadNotifications = new ArrayList<String>();
                            Session.unreadNotifications.add("notification");
                            notificationBadge.setVisibility(View.VISIBLE);
                            panierCountText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }


    private void initViews(){

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // Session.paniers is reset to a new empty list each time the menu is created.
        Session.paniers = new ArrayList<>();
        firestore = FirebaseFirestore.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        instance = this;
    }




    /**
     * Must run after initViews sets bottomNavigation and before listenNotifications, whose
     * callback uses notificationBadge and panierCountText. Child 0 of the navigation view is its
     * menu view, and child 3 of that is the fourth item.
     */
    private void setupNotificationBadge(){
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavigation.getChildAt(0);
        BottomNavigationItemView notificationItem = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(3);
        // With attachToRoot true, inflate adds the badge layout to notificationItem and returns
        // notificationItem itself, so the badge views are looked up inside that item.
        notificationBadgeContainer = LayoutInflater.from(this).inflate(R.layout.notification_badge,notificationItem,true);
        notificationBadge = notificationBadgeContainer.findViewById(R.id.iv_background);
        panierCountText = notificationBadgeContainer.findViewById(R.id.tv_panier_count);
    }

    private void initPlaceholder(){
    }

    /**
     * Not cancelable and with no dismiss control: the only handler opens the store and leaves the
     * dialog open. Any exception while building or showing it is caught and ignored.
     */
    private void showForceUpdateDialog(){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_update_force,null);
            builder.setView(dialogView);
            Dialog dialog = builder.create();

            View tvOption2 = dialogView.findViewById(R.id.tv_option2);
            tvOption2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPlayStore();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }catch (Exception ex){
        }
    }

    /**
     * Built like the forced dialog, except that option 1 dismisses it; option 2 opens the store
     * without dismissing.
     */
    private void showUpdateDialog(){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_update,null);
            builder.setView(dialogView);
            AlertDialog dialog = builder.create();
            View tvOption1 = dialogView.findViewById(R.id.tv_option1);
            tvOption1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            View tvOption2 = dialogView.findViewById(R.id.tv_option2);
            tvOption2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPlayStore();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }catch (Exception ex){
        }
    }

    /**
     * Marks the first navigation item as checked and puts MainHome in the frame; the navigation
     * listener is only set later in onCreate.
     */
    private void showHomeFragment(){
        bottomNavigation.getMenu().getItem(0).setChecked(true);
        MainHome fragment = new MainHome();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_main_menu, fragment);
        transaction.commit();
    }


    private void resetPlaceholder(){
    }

    /**
     * Tries the store app's market scheme first. When no activity handles it, the
     * ActivityNotFoundException leads to the same request as a web address.
     */
    public void openPlayStore(){
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
    @Override
    public void onBackPressed() {
        // Back never finishes directly: Fermer finishes the activity, and Non, having a null
        // listener, only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("Quitter l'application");
        builder.setMessage("Etes vous sure de vouloir fermer l'application ?");

        builder.setPositiveButton("Fermer",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.setNegativeButton("Non",null);
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);
        // instance is set here before the other setup steps and set again in initViews.
        instance = this;

        AppUtils.tintStatusBar(this, getWindow(), R.color.custumGreyDark);
        // listenNotifications and checkAppVersion read Session.personnel, so it is loaded before
        // them.
        AppUtils.loadPersonnelFromPrefs(this);
        initViews();
        showHomeFragment();
        setupNotificationBadge();
        resetPlaceholder();
        // The notification path is built from firebaseAuth.getCurrentUser().getUid(), so the listener is attached
        // only on the non-null branch.
        if(firebaseAuth.getCurrentUser() != null)
            listenNotifications();

        //check version
        checkAppVersion();

        initPlaceholder();

        // Each selection builds a new fragment and replaces the frame's content; returning true
        // keeps the tapped item shown as selected.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int itemId = item.getItemId();
                Fragment fragment = null;
                switch (itemId){
                    case R.id.menu_home:
                        fragment = new MainHome();
                        break;
                    case R.id.menu_produit:
                        fragment = new MainProduit();
                        break;
                    case R.id.menu_commande:
                        // Orders and account need firebaseAuth.getCurrentUser() to be non-null; otherwise
                        // ConnectionFragment is shown.
                        if(firebaseAuth.getCurrentUser() != null){
                            fragment = new MainCommande();
                        }else{
                            fragment = new ConnectionFragment();
                        }
                        break;

                    // The account branch commits its own transaction and returns early so it can
                    // also hide the badge. The role picks the profile fragment, and a null role
                    // counts as non-Commercial.
                    case R.id.menu_compte:
                        if(firebaseAuth.getCurrentUser() != null){
                            if(Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial"))
                                fragment = new CommercialProfileFragment();
                            else
                                fragment = new AccountProfileFragment();

                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame_main_menu, fragment);
                            transaction.commit();


                            notificationBadge.setVisibility(View.GONE);
                            panierCountText.setVisibility(View.GONE);
                            return true;
                        }else{
                            fragment = new ConnectionFragment();
                        }
                        break;
                    // Unknown items are accepted as selected without changing the fragment.
                    default:
                        return true;
                }

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_main_menu, fragment);
                transaction.commit();
                return true;
            }
        });
    }


    @Override
    protected void onDestroy() {
        // A listener exists only if a user was signed in when onCreate ran, hence the null check.
        if (notificationRegistration != null) {
            notificationRegistration.remove();
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
