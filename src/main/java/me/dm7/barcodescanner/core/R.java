package me.dm7.barcodescanner.core;

public final class R {
   public static final class color {
      public static final int viewfinder_border = 2131624043;
      public static final int viewfinder_laser = 2131624044;
      public static final int viewfinder_mask = 2131624045;
   }

   public static final class id {
      public static final int camera_preview = 2131689721;
      public static final int view_finder_view = 2131689722;
   }

   public static final class integer {
      public static final int viewfinder_border_length = 2131492864;
      public static final int viewfinder_border_width = 2131492865;
   }

   public static final class layout {
      public static final int merge_camera_preview_view_finder = 2130968647;
   }
}
