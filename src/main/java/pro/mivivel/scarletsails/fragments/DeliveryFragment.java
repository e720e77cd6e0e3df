/*
 * Shows delivery information and two phone numbers, all read from SharedData under "text_1",
 * "text_2", "phone_1" and "phone_2". It restyles and shows the host activity's shared toolbar,
 * which the categories screen hides, and titles it with the third drawer item. Tapping either
 * phone row opens the dialer with that number prefilled through ACTION_DIAL, so the user still has
 * to place the call.
 */
package pro.mivivel.scarletsails.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ctrlplusz.anytextview.AnyTextView;

import pro.mivivel.scarletsails.R;
import pro.mivivel.scarletsails.helpers.SharedData;

public class DeliveryFragment extends Fragment implements View.OnClickListener {

    AnyTextView text_1,text_2,phone_1,phone_2;
    LinearLayout layout_telephone_1,layout_telephone_2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View delivery = inflater.inflate(R.layout.fragment_delivery, null);
        Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary));
        mToolbar.setNavigationIcon(R.drawable.ic_action_drawer_light);
        // Made visible again because the categories screen hides this shared toolbar.
        mToolbar.setVisibility(View.VISIBLE);
        TextView mTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        // Index 2 picks the third entry of the drawer_items array.
        mTitle.setText(getResources().getStringArray(R.array.drawer_items)[2]);

        text_1 = (AnyTextView) delivery.findViewById(R.id.text_1);
        text_2 = (AnyTextView) delivery.findViewById(R.id.text_2);
        phone_1 = (AnyTextView) delivery.findViewById(R.id.phone_1);
        phone_2 = (AnyTextView) delivery.findViewById(R.id.phone_2);
        layout_telephone_1 = (LinearLayout) delivery.findViewById(R.id.layout_telephone_1);
        layout_telephone_2 = (LinearLayout) delivery.findViewById(R.id.layout_telephone_2);

        // The fragment itself handles both rows; onClick tells them apart by view id.
        layout_telephone_1.setOnClickListener(this);
        layout_telephone_2.setOnClickListener(this);

        text_1.setText(SharedData.getDefaults("text_1", getActivity().getApplicationContext()));
        text_2.setText(SharedData.getDefaults("text_2", getActivity().getApplicationContext()));
        phone_1.setText(SharedData.getDefaults("phone_1", getActivity().getApplicationContext()));
        phone_2.setText(SharedData.getDefaults("phone_2", getActivity().getApplicationContext()));

        return delivery;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_telephone_1:
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // The number is read again from SharedData at click time rather than from the
                // view; a stored value 123 gives the URI "tel:123".
                intent.setData(Uri.parse("tel:"+SharedData.getDefaults("phone_1", getActivity().getApplicationContext())));
                startActivity(intent);
                break;
            case R.id.layout_telephone_2:
                Intent intent2 = new Intent(Intent.ACTION_DIAL);
                intent2.setData(Uri.parse("tel:"+SharedData.getDefaults("phone_2", getActivity().getApplicationContext())));
                startActivity(intent2);
                break;
            // Clicks from any other view are ignored.
            default:
                break;
        }

    }
}
