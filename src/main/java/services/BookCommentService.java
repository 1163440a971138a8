package services;

/**
 * 书籍评论服务（GuiceModule 提供的单例；接口随用到的页面加入）
 */
public class BookCommentService {
}
